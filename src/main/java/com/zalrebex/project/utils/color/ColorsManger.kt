/*
 * Gathers the app's color resource IDs under constant names so Kotlin and Java code can refer to
 * them through one class. Every member is a const val in the companion object that copies an Int
 * ID from the generated R.color table. Nothing here holds an actual ARGB value or any state, and
 * no method runs. Callers read a constant and resolve it through a Context or Resources, so the
 * color chosen at that point follows the active resource configuration. Several constants are
 * aliases of the same resource, and one constant's name differs from its resource name.
 */
package com.zalrebex.project.utils.color

import com.zalrebex.project.R

/**
 * Holds no fields, constructor logic or methods of its own. Everything lives in the companion, so
 * callers read the constants through the class name and never need an instance.
 */
class ColorsManger {

    /**
     * As const members of a companion object, the values are inlined into Kotlin call sites. Java
     * sees them as static final int fields on ColorsManger itself, for example ColorsManger.black,
     * without going through Companion. A changed right-hand side reaches a caller only when that
     * caller is recompiled.
     */
    companion object {
        /**
         * black and color_black point at the same resource, so they compare equal and both follow
         * any edit to R.color.color_black. Picking either name gives the same color. The same kind
         * of alias exists for white further down.
         */
        const val black =  R.color.color_black
        const val color_black = R.color.color_black

        /**
         * From here on, each constant has the same name as the R.color entry it copies. The
         * exceptions are black, white and avatar_icon_background_color_with_dark_mode, whose
         * resource names differ. A search for a resource name therefore usually finds its constant
         * directly.
         */
        const val dark_blue_color = R.color.dark_blue_color
        const val amplitude_light_blue_color = R.color.amplitude_light_blue_color
        const val amplitude_dark_blue_color = R.color.amplitude_dark_blue_color

        /**
         * color_gray, color_gray_trans_2 and color_gray_trans further down are separate resources.
         * Editing one leaves the others unchanged, and nothing in this class derives one from
         * another.
         */
        const val color_gray = R.color.color_gray
        const val color_gray_trans_2 = R.color.color_gray_trans_2

        //------------------------setting apge colors

        const val settings_page_bg_color = R.color.settings_page_bg_color
        /**
         * The section marker above is only a reading aid. Order and grouping inside the companion
         * have no effect on the values, and this group already includes an entry whose name refers
         * to the recent list, so find constants by name rather than by section.
         */
        const val primary_text_color_in_settings_page = R.color.primary_text_color_in_settings_page
        const val additional_text_color_in_settings_page = R.color.additional_text_color_in_settings_page
        const val zangi_out_text_color_in_recent_list  = R.color.zangi_out_text_color_in_recent_list


        /**
         * A shared-media selection background and a voice time color sit next to four file-type
         * colors. Choosing among the file-type colors by extension is left to callers, since this
         * class has no mapping from extension to constant. other_files_color is the only one of
         * the four not tied to named extensions.
         */
        const val shared_media_selected_background_color = R.color.shared_media_selected_background_color
        const val voice_time_color = R.color.voice_time_color
        const val csv_xls_xlsx_color = R.color.csv_xls_xlsx_color
        const val doc_docs_rtf_txt_color = R.color.doc_docs_rtf_txt_color
        const val pdf_ppt_pptx_zip_color = R.color.pdf_ppt_pptx_zip_color
        const val other_files_color = R.color.other_files_color

        /**
         * link_url_text_color and link_color are two separate resources, so text drawn with one
         * does not change when the other is edited.
         */
        const val link_url_text_color  = R.color.link_url_text_color
        const val link_color = R.color.link_color


        /**
         * Each value here, like every value in the class, is an Int resource ID, not an ARGB
         * color. Passing it straight to an API that expects a color, such as setBackgroundColor,
         * draws whatever color that integer happens to encode. Resolve it first with
         * ContextCompat.getColor or Resources.getColor.
         */
        const val avatar_icon_background_color = R.color.avatar_icon_background_color
        const val letter_background_color = R.color.letter_background_color
        const val color_white = R.color.color_white
        /**
         * Camera, video, gallery, file, location and audio buttons each get four entries: solid,
         * pressed, riple and a plain color. Camera also has a disabled set with the same four
         * suffixes. The sets are parallel only by naming; no array or map here groups them, so
         * adding another button means adding four constants by hand.
         */
        const val camera_button_conversation_screen_solid_color = R.color.camera_button_conversation_screen_solid_color
        const val camera_button_conversation_screen_pressed_color = R.color.camera_button_conversation_screen_pressed_color
        const val camera_button_conversation_screen_riple_color = R.color.camera_button_conversation_screen_riple_color
        const val camera_button_conversation_screen_color = R.color.camera_button_conversation_screen_color
        /**
         * The disabled camera set is a separate group of four resources. Switching a button
         * between enabled and disabled means swapping every one of its four IDs, because none of
         * the disabled values is derived from the enabled ones.
         */
        const val camera_disable_button_conversation_screen_solid_color = R.color.camera_disable_button_conversation_screen_solid_color
        const val camera_disable_button_conversation_screen_pressed_color = R.color.camera_disable_button_conversation_screen_pressed_color
        const val camera_disable_button_conversation_screen_riple_color = R.color.camera_disable_button_conversation_screen_riple_color
        const val camera_disable_button_conversation_screen_color = R.color.camera_disable_button_conversation_screen_color

        const val video_button_conversation_screen_solid_color = R.color.video_button_conversation_screen_solid_color
        const val video_button_conversation_screen_pressed_color = R.color.video_button_conversation_screen_pressed_color
        const val video_button_conversation_screen_riple_color = R.color.video_button_conversation_screen_riple_color
        const val video_button_conversation_screen_color = R.color.video_button_conversation_screen_color

        const val gallery_button_conversation_screen_solid_color = R.color.gallery_button_conversation_screen_solid_color
        const val gallery_button_conversation_screen_pressed_color = R.color.gallery_button_conversation_screen_pressed_color
        const val gallery_button_conversation_screen_riple_color = R.color.gallery_button_conversation_screen_riple_color
        const val gallery_button_conversation_screen_color = R.color.gallery_button_conversation_screen_color

        const val file_button_conversation_screen_solid_color = R.color.file_button_conversation_screen_solid_color
        const val file_button_conversation_screen_pressed_color = R.color.file_button_conversation_screen_pressed_color
        const val file_button_conversation_screen_riple_color = R.color.file_button_conversation_screen_riple_color
        const val file_button_conversation_screen_color = R.color.file_button_conversation_screen_color

        const val location_button_conversation_screen_solid_color = R.color.location_button_conversation_screen_solid_color
        const val location_button_conversation_screen_pressed_color = R.color.location_button_conversation_screen_pressed_color
        const val location_button_conversation_screen_riple_color = R.color.location_button_conversation_screen_riple_color
        const val location_button_conversation_screen_color = R.color.location_button_conversation_screen_color

        const val audio_button_conversation_screen_solid_color = R.color.audio_button_conversation_screen_solid_color
        const val audio_button_conversation_screen_pressed_color = R.color.audio_button_conversation_screen_pressed_color
        const val audio_button_conversation_screen_riple_color = R.color.audio_button_conversation_screen_riple_color
        const val audio_button_conversation_screen_color = R.color.audio_button_conversation_screen_color

        const val send_and_mic_icon_background_color = R.color.send_and_mic_icon_background_color

        /**
         * def_text_color, def_text_color_2 and defoult_textview_color are three distinct
         * resources, not aliases. A change to one does not reach text styled with the others.
         */
        const val def_text_color = R.color.def_text_color
        const val color_black_text_color = R.color.color_black_text_color



        /**
         * main_bg_color and background_color are separate resources despite their similar names.
         * Check which one a screen uses before changing either.
         */
        const val main_bg_color = R.color.main_bg_color
        const val background_color = R.color.background_color

        /**
         * Numeric suffixes such as trans_6, trans_22 or trans_60 are only parts of resource names.
         * The alpha each resource actually carries is set in the resource files, so read the
         * opacity there and never compute it from the suffix.
         */
        const val last_call_number_color = R.color.last_call_number_color
        const val color_green = R.color.color_green
        const val bef_text_color_trans_6 = R.color.bef_text_color_trans_6
        const val color_gray_trans = R.color.color_gray_trans
        const val color_blue_trans_22 = R.color.color_blue_trans_22
        const val color_middle_gray = R.color.color_middle_gray
        const val color_light_gray = R.color.color_light_gray
        const val color_dark_gray = R.color.color_dark_gray
        const val color_white_trans_60 = R.color.color_white_trans_60
        /**
         * color_transparent here, plus transparent_color and color_dark_gray_full_trans further
         * down, are three different IDs. An equality check between any two of them is false even
         * if their resources hold the same value, because the comparison is between IDs, not
         * colors.
         */
        const val color_transparent = R.color.color_transparent
        const val color_black_trans = R.color.color_black_trans

        const val stroke_color_trans = R.color.stroke_color_trans
        const val stroke_color_not_trans_on_white = R.color.stroke_color_not_trans_on_white
        const val color_blue_call_buttons = R.color.color_blue_call_buttons

        const val recent_item_info_item_color = R.color.recent_item_info_item_color

        const val stroke_blue = R.color.stroke_blue
        const val color_black_sub_text_color = R.color.color_black_sub_text_color
        /**
         * color_black_transparent, color_black_trans and color_black_trans_60 are distinct
         * resources. The transparent_40 and transparent_50 variants further down add two more, and
         * none is computed from another.
         */
        const val color_black_transparent = R.color.color_black_transparent
        const val color_green_voice_message = R.color.color_green_voice_message
        const val color_black_trans_60 = R.color.color_black_trans_60

        /**
         * transparent_status_bar_color, like status_bar_color further down, is an ID.
         * Window.setStatusBarColor expects a resolved ARGB value, so these must go through a
         * Context before they are used there.
         */
        const val transparent_status_bar_color = R.color.transparent_status_bar_color
        const val color_white_calling_and_cancel = R.color.color_white_calling_and_cancel
        const val color_blue_2 = R.color.color_blue_2
        const val profie_sub_text_color = R.color.profie_sub_text_color
        const val color_black_50p = R.color.color_black_50p
        const val color_black_trans_3 = R.color.color_black_trans_3
        const val color_black_trans_35 = R.color.color_black_trans_35
        const val dialog_color = R.color.dialog_color
        const val menu_separator_thin_gray = R.color.menu_separator_thin_gray
        const val divider_color = R.color.divider_color
        const val color_dark_gray_full_trans = R.color.color_dark_gray_full_trans
        const val file_size_text_color = R.color.file_size_text_color
        const val location_addres_text_color = R.color.location_addres_text_color
        const val def_text_color_2 = R.color.def_text_color_2
        /**
         * incoming_bubble_color and outgoing_bubble_color are separate, so each side of a
         * conversation can be recolored without affecting the other.
         */
        const val incoming_bubble_color = R.color.incoming_bubble_color
        const val outgoing_bubble_color = R.color.outgoing_bubble_color
        const val parcent_80_black_transparent_color = R.color.parcent_80_black_transparent_color
        const val group_chat_hint_color = R.color.group_chat_hint_color
        const val color_add_contact_hint_text = R.color.color_add_contact_hint_text
        const val our_Rates_text_color = R.color.our_Rates_text_color
        const val color_black_for_send_contact = R.color.color_black_for_send_contact
        const val reg_email_color = R.color.reg_email_color
        const val reg_edit_text_line_color = R.color.reg_edit_text_line_color
        const val reg_edit_text_hint_color = R.color.reg_edit_text_hint_color
        const val selected_item_bg_in_chat_screen = R.color.selected_item_bg_in_chat_screen
        const val color_black_trans_black_conversation_app_bar = R.color.color_black_trans_black_conversation_app_bar
        const val transparent_color = R.color.transparent_color
        const val dark_gray = R.color.dark_gray
        const val defoult_textview_color = R.color.defoult_textview_color
        const val quick_chat = R.color.quick_chat
        const val group_search_gray = R.color.group_search_gray
        const val enter_internal_number_desc =  R.color.enter_internal_number_desc
        const val view_your_number_text_color = R.color.view_your_number_text_color
        const val getting_statred_page_bg = R.color.getting_statred_page_bg
        const val color_verify_phone = R.color.color_verify_phone
        const val verify_phone_text_color = R.color.verify_phone_text_color
        const val getting_started_divider_color = R.color.getting_started_divider_color
        const val contact_info_call_button_color = R.color.contact_info_call_button_color


        /**
         * holo_blue comes from this app's R.color, not from android.R.color, so it resolves to
         * whatever this app's own resources define.
         */
        const val holo_blue = R.color.holo_blue
        const val calling_bg_layer_color = R.color.calling_bg_layer_color
        const val color_black_home = R.color.color_black_home
        const val tab_icon_color = R.color.tab_icon_color
        const val tab_icon_active_color = R.color.tab_icon_active_color
        const val recent_stick_text_color = R.color.recent_stick_text_color
        const val conversation_messages_text_color = R.color.conversation_messages_text_color
        /**
         * Message date colors are split by direction and type: voice incoming, plain incoming,
         * outgoing, and a sticker date bubble border. Each is its own resource.
         */
        const val conversation_messages_voice_incoming_date_color = R.color.conversation_messages_voice_incoming_date_color
        const val conversation_messages_outgoing_date_color = R.color.conversation_messages_outgoing_date_color
        const val conversation_messages_incoming_date_color = R.color.conversation_messages_incoming_date_color
        const val conversation_messages_sticker_date_bubble_border_color = R.color.conversation_messages_sticker_date_bubble_border_color
        const val link_item_line_color = R.color.link_item_line_color
        const val conversation_messages_desc_text_color = R.color.conversation_messages_desc_text_color
        const val conversation_messages_seek_bar_tumb_color = R.color.conversation_messages_seek_bar_tumb_color


        const val invite_friend_to_connect_text_color = R.color.invite_friend_to_connect_text_color
        /**
         * This class attaches no state logic to the riple, pressed, unpressed and text IDs of the
         * promotion button. Whoever builds the button's drawable decides which ID applies to which
         * state.
         */
        const val verification_andr_user_promotion_button_riple_color = R.color.verification_andr_user_promotion_button_riple_color
        const val verification_andr_user_promotion_button_pressed_color  = R.color.verification_andr_user_promotion_button_pressed_color
        const val verification_andr_user_promotion_button_unpressed_color =  R.color.verification_andr_user_promotion_button_unpressed_color
        const val verification_andr_user_promotion_button_text_color  = R.color.verification_andr_user_promotion_button_text_color
        const val login_registration_disable_button_color  = R.color.login_registration_disable_button_color
        const val login_registration_disable_button_riple_color = R.color.login_registration_disable_button_riple_color
        const val in_premium_no_commitment_text_color = R.color.in_premium_no_commitment_text_color
        const val dialog_send_link_text_color = R.color.dialog_send_link_text_color
        const val dialog_edit_text_hint_color = R.color.dialog_edit_text_hint_color
        const val search_view_text_color = R.color.search_view_text_color
        const val crop_rect_color = R.color.crop_rect_color
        const val crop_rect_corner_color = R.color.crop_rect_corner_color
        const val crop_rect_outside_color = R.color.crop_rect_outside_color
        const val tool_bar_color  = R.color.tool_bar_color
        /**
         * The call-out button with strokes has four IDs that form two stroke-and-fill pairs, one
         * pair for pressed and one for unpressed.
         */
        const val call_out_button_with_strokes_unavailable_screen_pressed_strokes_color = R.color.call_out_button_with_strokes_unavailable_screen_pressed_strokes_color
        const val call_out_button_with_strokes_unavailable_screen_pressed_transparent_color = R.color.call_out_button_with_strokes_unavailable_screen_pressed_transparent_color
        const val call_out_button_with_strokes_unavailable_screen_unpressed_strokes_color = R.color.call_out_button_with_strokes_unavailable_screen_unpressed_strokes_color
        const val call_out_button_with_strokes_unavailable_screen_unpressed_transparent_color = R.color.call_out_button_with_strokes_unavailable_screen_unpressed_transparent_color
        const val button_with_only_dark_srtoks_riple_color = R.color.button_with_only_dark_srtoks_riple_color
        const val button_with_only_dark_srtoks_solid_color = R.color.button_with_only_dark_srtoks_solid_color
        const val button_with_only_dark_srtoks_transparent_color = R.color.button_with_only_dark_srtoks_transparent_color
        const val button_with_only_dark_srtoks_strok_color = R.color.button_with_only_dark_srtoks_strok_color
        const val stroke_color_new  = R.color.stroke_color_new
        const val status_bar_color =  R.color.status_bar_color
        const val status_bar_gray_color = R.color.status_bar_gray_color
        const val extra_tab_bg_color  = R.color.extra_tab_bg_color
        const val getting_started_title_color  = R.color.getting_started_title_color
        const val contact_info_toolbar_color = R.color.contact_info_toolbar_color
        const val contact_info_status_bar_color  = R.color.contact_info_status_bar_color
        const val contact_info_block_contact_color = R.color.contact_info_block_contact_color
        const val contact_info_divider_color = R.color.contact_info_divider_color
        const val color_black_chat = R.color.color_black_chat
        const val contact_info_call_button_grey_color  = R.color.contact_info_call_button_grey_color
        const val contact_info_call_button_grey_light_color = R.color.contact_info_call_button_grey_light_color
        const val contact_name_color = R.color.contact_name_color
        const val contact_tab_title_color = R.color.contact_tab_title_color
        const val screen_recent_missed_text_color = R.color.screen_recent_missed_text_color
        const val color_black_in_call_cancel = R.color.color_black_in_call_cancel
        /**
         * app_main_color, app_main_color_dark and app_main_blue_color are separate resources.
         * Editing one does not change the other two.
         */
        const val app_main_color = R.color.app_main_color
        const val app_main_color_dark = R.color.app_main_color_dark
        const val app_main_blue_color = R.color.app_main_blue_color
        const val app_red_1 = R.color.app_red_1
        const val app_gray_4 = R.color.app_gray_4
        const val call_screen_color = R.color.call_screen_color
        /**
         * The four call screen items, numbered 0 to 3, are separate constants with no array behind
         * them. Code that picks one by index must map the index itself, for example index 2 to
         * call_screen_color_item_2. An index outside 0 to 3 has no constant.
         */
        const val call_screen_color_item_0 = R.color.call_screen_color_item_0
        const val call_screen_color_item_1 = R.color.call_screen_color_item_1
        const val call_screen_color_item_2 = R.color.call_screen_color_item_2
        const val call_screen_color_item_3 = R.color.call_screen_color_item_3
        const val color_text_dark = R.color.color_text_dark
        const val end_btn_red = R.color.end_btn_red
        /**
         * end_btn_red and the two hang-up circle colors are separate resources, so the pressed and
         * unpressed circle can differ from the plain red button.
         */
        const val end_call_or_hang_up_circle_button_pressed_color = R.color.end_call_or_hang_up_circle_button_pressed_color
        const val end_call_or_hang_up_circle_button_unpressed_color = R.color.end_call_or_hang_up_circle_button_unpressed_color
        const val app_lable_text_color = R.color.app_lable_text_color
        const val call_tame_txt = R.color.call_tame_txt


        const val when_email_or_phone_is_not_in_contacts_bg = R.color.when_email_or_phone_is_not_in_contacts_bg
        const val bottom_sheet_icons_background_color = R.color.bottom_sheet_icons_background_color

        /**
         * main_tab_color, tab_icon_color, tab_icon_active_color and the two tab underline colors
         * each name their own resource. The caller, not this class, chooses between the selected
         * and unselected IDs.
         */
        const val main_tab_color = R.color.main_tab_color
        const val tab_stroce_color = R.color.tab_stroce_color
        const val screen_tab_defult_icon_color = R.color.screen_tab_defult_icon_color



        const val tab_underline_selected_color = R.color.tab_underline_selected_color
        const val tab_underline_unselected_color = R.color.tab_underline_unselected_color

        const val extra_tab_sticker_bg_color = R.color.extra_tab_sticker_bg_color

        const val gallery_toolbar_color = R.color.gallery_toolbar_color
        const val slide_to_cancel_color = R.color.slide_to_cancel_color
        const val transparent_action_bar_color = R.color.transparent_action_bar_color
        const val video_call_toolbar_color = R.color.video_call_toolbar_color

        /**
         * The disabled outgoing-screen circle has a stroke ID and a full transparent ID. Both are
         * plain resource IDs with no state logic attached.
         */
        const val outgoing_screen_buttons_menu_disable_circke_stroke_color = R.color.outgoing_screen_buttons_menu_disable_circke_stroke_color

        const val outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color = R.color.outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color



        const val call_out_call_back_circle_button_transparent_color = R.color.call_out_call_back_circle_button_transparent_color
        const val call_out_call_back_circle_button_unpressed_stroke_color = R.color.call_out_call_back_circle_button_unpressed_stroke_color

        /**
         * The 40, 50 and 60 variants are independent resources. Editing app_main_color leaves all
         * three as they were.
         */
        const val app_main_color_transparent_40 = R.color.app_main_color_transparent_40
        const val app_main_color_transparent_50 = R.color.app_main_color_transparent_50
        const val app_main_color_transparent_60 = R.color.app_main_color_transparent_60


        /**
         * color_white_trans_70, _50, _40, _9 and the bare color_white_trans are five separate IDs.
         * None of them is computed from color_white.
         */
        const val color_white_trans_70 = R.color.color_white_trans_70
        const val color_white_trans_50 = R.color.color_white_trans_50
        const val color_white_trans_40 = R.color.color_white_trans_40
        const val color_white_trans_9 = R.color.color_white_trans_9
        const val color_white_trans = R.color.color_white_trans

        const val bef_text_color_trans_4 = R.color.bef_text_color_trans_4
        const val color_black_transparent_40 = R.color.color_black_transparent_40
        const val color_black_transparent_50 = R.color.color_black_transparent_50
        const val black_transparency_4 = R.color.black_transparency_4

        /**
         * app_gray_1 through app_gray_6 are spread across this class rather than kept together.
         * Look them up by name.
         */
        const val app_gray_2 = R.color.app_gray_2
        const val app_gray_3 = R.color.app_gray_3

        /**
         * message_input_hint_color, text_hint_color, conversation_edit_text_input_hint_text_color
         * and dialog_edit_text_hint_color are four separate hint colors. Check which one a given
         * input uses before changing any of them.
         */
        const val message_input_hint_color = R.color.message_input_hint_color
        const val text_hint_color = R.color.text_hint_color

        const val recent_progress_layout_color = R.color.recent_progress_layout_color

        const val conversation_empty_screen_border_color = R.color.conversation_empty_screen_border_color
        const val conversation_empty_screen_tv_color = R.color.conversation_empty_screen_tv_color
        const val conversation_empty_screen_bubble_color = R.color.conversation_empty_screen_bubble_color

        const val app_gray_1 = R.color.app_gray_1
        const val group_chat_selected_contact_border_color = R.color.group_chat_selected_contact_border_color
        const val group_chat_selected_contact_transparent_color = R.color.group_chat_selected_contact_transparent_color
        /**
         * Drag-and-drop items have focused, pressed and default IDs. If these feed a state-list,
         * order matters because Android picks the first matching state, so the default entry
         * belongs last.
         */
        const val drag_n_drop_list_item_focused_color = R.color.drag_n_drop_list_item_focused_color
        const val drag_n_drop_list_item_pressed_color = R.color.drag_n_drop_list_item_pressed_color
        const val drag_n_drop_list_item_default_color = R.color.drag_n_drop_list_item_default_color
        const val search_unfocused_items_background_color = R.color.search_unfocused_items_background_color

        /**
         * The list-item ripple set uses the same default, focused and pressed trio as the
         * drag-and-drop set, but it points at different resources.
         */
        const val list_item_or_button_riple_default_color = R.color.list_item_or_button_riple_default_color
        const val list_item_or_button_riple_focused_color = R.color.list_item_or_button_riple_focused_color
        const val list_item_or_button_riple_pressed_color = R.color.list_item_or_button_riple_pressed_color

        const val getting_started_learnMore_color = R.color.getting_started_learnMore_color

        const val conversation_group_info_background_color = R.color.conversation_group_info_background_color
        const val conversation_group_info_border_color = R.color.conversation_group_info_border_color
        const val conversation_group_info_text_color = R.color.conversation_group_info_text_color

        const val video_call_buttons_tab_background = R.color.video_call_buttons_tab_background

        const val time_background_in_video_call_color  = R.color.time_background_in_video_call_color
        const val time_background_in_video_call_text_color = R.color.time_background_in_video_call_text_color
        /**
         * The call button circle has solid, pressed and riple IDs here and an unpressed ID further
         * down. The video call circle has only pressed and riple IDs, so in this class it has no
         * solid or unpressed ID of its own.
         */
        const val call_button_circle_solid_color = R.color.call_button_circle_solid_color
        const val call_button_circle_pressed_color  = R.color.call_button_circle_pressed_color
        const val call_button_circle_riple_color = R.color.call_button_circle_riple_color
        const val video_call_circle_button_pressed_color = R.color.video_call_circle_button_pressed_color
        const val video_call_circle_button_riple_color = R.color.video_call_circle_button_riple_color
        const val application_info_message_background_color  = R.color.application_info_message_background_color
        const val application_info_message_stroke_color  = R.color.application_info_message_stroke_color

        const val search_by_contact_name_color  = R.color.search_by_contact_name_color

        const val call_button_circle_unpressed_color = R.color.call_button_circle_unpressed_color


        const val settings_style_12_bg_color  = R.color.settings_style_12_bg_color
        const val settings_style_12_text_color  = R.color.settings_style_12_text_color

        const val dividers_color_in_settings_page = R.color.dividers_color_in_settings_page


        const val app_gray_5 = R.color.app_gray_5
        const val app_gray_6 = R.color.app_gray_6

        const val sticker_get_free_btn_color_transparent_color  = R.color.sticker_get_free_btn_color_transparent_color
        const val sticker_get_free_btn_color_pressed_stroke_color = R.color.sticker_get_free_btn_color_pressed_stroke_color


        /**
         * The rounded-corner button has four IDs: text, pressed, riple and unpressed. Only the
         * caller's drawable ties them to button states.
         */
        const val application_active_rounded_corners_button_text_color  = R.color.application_active_rounded_corners_button_text_color
        const val application_active_rounded_corners_button_pressed_color = R.color.application_active_rounded_corners_button_pressed_color
        const val application_active_rounded_corners_button_riple_efect_color  = R.color.application_active_rounded_corners_button_riple_efect_color
        const val application_active_rounded_corners_button_unpressed_color  = R.color.application_active_rounded_corners_button_unpressed_color


        /**
         * The sticker add or buy button follows the same two-state stroke-and-fill pattern as the
         * call-out button, with four IDs in all.
         */
        const val add_or_buy_sticker_button_pressed_stroke_color  = R.color.add_or_buy_sticker_button_pressed_stroke_color
        const val add_or_buy_sticker_button_unpressed_stroke_color  = R.color.add_or_buy_sticker_button_unpressed_stroke_color
        const val add_or_buy_sticker_button_pressed_transparent_color  = R.color.add_or_buy_sticker_button_pressed_transparent_color
        const val add_or_buy_sticker_button_unpressed_transparent_color  = R.color.add_or_buy_sticker_button_unpressed_transparent_color


        /**
         * The constant name ends in with_dark_mode, but the resource it copies is
         * avatar_icon_background_color_with_dark, so search the resource files under the shorter
         * name. It is a different ID from avatar_icon_background_color.
         */
        const val avatar_icon_background_color_with_dark_mode  = R.color.avatar_icon_background_color_with_dark

        const val gallery_thumb_selected_item_backround = R.color.gallery_thumb_selected_item_backround


        /**
         * color_scheme_1_1 to color_scheme_1_4 are four independent IDs. As with the call screen
         * items, no array ties them together, so selecting the n-th one, with n from 1 to 4, needs
         * an explicit mapping.
         */
        const val color_scheme_1_1 = R.color.color_scheme_1_1
        const val color_scheme_1_2 = R.color.color_scheme_1_2
        const val color_scheme_1_3 = R.color.color_scheme_1_3
        const val color_scheme_1_4 = R.color.color_scheme_1_4

        const val link_image_background_color_when_transparent  = R.color.link_image_background_color_when_transparent

        const val conversation_search_item_badge_color = R.color.conversation_search_item_badge_color
        const val conversation_group_contact_name_default_color = R.color.conversation_group_contact_name_default_color
        const val conversation_screen_contact_name_color = R.color.conversation_screen_contact_name_color

        const val reply_outgoing_title_and_line_color  = R.color.reply_outgoing_title_and_line_color
        const val reply_incoming_text_color  = R.color.reply_incoming_text_color


        const val conversation_edit_text_input_background_color = R.color.conversation_edit_text_input_background_color
        const val conversation_edit_text_input_hint_text_color = R.color.conversation_edit_text_input_hint_text_color

        /**
         * The selected and unselected conversation tab backgrounds are separate resources. The
         * caller chooses one per tab state.
         */
        const val conversation_tab_selected_background_color = R.color.conversation_tab_selected_background_color
        const val conversation_tab_unselected_background_color = R.color.conversation_tab_unselected_background_color

        const val conversation_time_layout_background_color = R.color.conversation_time_layout_background_color
        const val conversation_time_layout_border_color = R.color.conversation_time_layout_border_color
        const val conversation_time_layout_text_color = R.color.conversation_time_layout_text_color

        const val image_edit_bottom_bar  = R.color.image_edit_bottom_bar

        const val bottom_sheet_imput_message_border_color = R.color.bottom_sheet_imput_message_border_color

        const val my_subscription_text_color = R.color.my_subscription_text_color

        /**
         * There are five gallery text button IDs: enable, disable, presse, default and focused.
         * Enable and disable sit alongside the touch states, so both an enabled flag and a press
         * or focus state may decide which ID applies.
         */
        const val disable_enable_gallery_text_button_enable_color = R.color.disable_enable_gallery_text_button_enable_color
        const val disable_enable_gallery_text_button_disable_color  = R.color.disable_enable_gallery_text_button_disable_color
        const val disable_enable_gallery_text_button_presse_color = R.color.disable_enable_gallery_text_button_presse_color
        const val disable_enable_gallery_text_button_default_color  = R.color.disable_enable_gallery_text_button_default_color
        const val disable_enable_gallery_text_button_focused_color = R.color.disable_enable_gallery_text_button_focused_color

        const val gallery_image_or_video_info_bg = R.color.gallery_image_or_video_info_bg

        /**
         * white is an alias of color_white, just as black is of color_black. Both names give the
         * same ID.
         */
        const val white = R.color.color_white


        const val screen_recent_outgoing_incoming_color = R.color.screen_recent_outgoing_incoming_color
        const val conversation_list_item_unread_message_text_color  = R.color.conversation_list_item_unread_message_text_color
        const val add_contact_in_conversation_color = R.color.add_contact_in_conversation_color
        const val gallery_file_not_found_txt_color = R.color.gallery_file_not_found_txt_color

        const val conversationview_unread_message_background  = R.color.conversationview_unread_message_background
        const val conversationview_unread_message_text_color = R.color.conversationview_unread_message_text_color
        const val conversationview_unread_message_divider_line_color = R.color.conversationview_unread_message_divider_line_color


        const val location_address_text_layout_bg  = R.color.location_address_text_layout_bg

        const val search_layout_with_stroks_bg_color = R.color.search_layout_with_stroks_bg_color
        const val search_layout_with_stroks_bg_strok_color  = R.color.search_layout_with_stroks_bg_strok_color

        const val registration_switch_button_text_color  = R.color.registration_switch_button_text_color
        const val registration_page_edittext_bottom_line_color  = R.color.registration_page_edittext_bottom_line_color
        const val registration_screen_sub_title_color = R.color.registration_screen_sub_title_color

        const val rate_share_invite_activity_raunded_corners_bg_color  = R.color.rate_share_invite_activity_raunded_corners_bg_color

        /**
         * The share button has a transparent fill plus unpressed and pressed stroke IDs. The fill
         * has no pressed variant here, so if these three are used as given, only the stroke
         * changes between states.
         */
        const val facebook_vk_share_button_transparent_color = R.color.facebook_vk_share_button_transparent_color
        const val facebook_vk_share_button_unpressed_stroke_color  = R.color.facebook_vk_share_button_unpressed_stroke_color
        const val facebook_vk_share_button_pressed_stroke_color = R.color.facebook_vk_share_button_pressed_stroke_color

        const val choose_language_color  = R.color.choose_language_color

        /**
         * wave_color is the last entry. New constants can go anywhere in the companion, since
         * position affects neither values nor access.
         */
        const val wave_color = R.color.wave_color
    }

}
