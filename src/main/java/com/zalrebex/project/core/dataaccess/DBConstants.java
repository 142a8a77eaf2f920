/*
 * Holds the names of two databases, their tables and columns, plus one schema version number for
 * each database, as constants that other code can use instead of repeating string literals. There
 * are no methods and no mutable state. Every constant is a public static final String or int, so
 * Java inlines its value into each class that reads it, and a changed value reaches only the
 * classes recompiled against it. Constants are grouped by table: most groups give the table name
 * first and then its columns, which mostly share a prefix. A few columns sit under a neighbouring
 * section header, so the prefix is a better guide than the header. Some column names repeat across
 * tables, so a query that joins two such tables has to qualify them with the table name.
 */
package com.zalrebex.project.core.dataaccess;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns brings in its _ID and _COUNT constants, so DBConstants._ID gives the
 * column name "_id" without redeclaring it.
 */
public final class DBConstants implements BaseColumns {

    /**
     * Name of the main database. If this is passed as the name to SQLiteOpenHelper, it becomes the
     * database file name, so a new value opens a separate, empty database and leaves the old data
     * where it was.
     */
    public static final String DATABASE = "zangi";
    public static final String DATABASE_COMMON = "zangi_common";
    /**
     * Schema version of the main database. SQLiteOpenHelper calls onUpgrade when the given version
     * is above the stored one and onDowngrade when it is below, so the number is expected to move
     * only upward, alongside schema changes.
     */
    public static final int DATABASE_VERSION = 75;
    /**
     * Version for the second database. It is kept apart from DATABASE_VERSION, so either schema
     * can change without bumping the other.
     */
    public static final int DATABASE_COMMON_VERSION = 3;

    /**
     * Message table name. Its column values follow no single pattern: some are bare words, some
     * carry a table_message_ prefix, and some simply repeat the constant's own name in capitals.
     */
    public static final String TABLE_MESSAGE = "message";
    /**
     * Row id column of the message table. It is a separate column from TABLE_MESSAGE_FIELD_MSG_ID
     * below, so the two must not be swapped in queries.
     */
    public static final String TABLE_MESSAGE_FIELD_ID = "message_id";
    public static final String TABLE_MESSAGE_ASPECT_RATIO = "table_message_aspect_ratio";
    public static final String TABLE_MESSAGE_CONV_ID = "conv_id";
    /**
     * Same value as TABLE_ZIBIL_FIELD_IS_GROUP, so the name is unambiguous only when qualified by
     * its table.
     */
    public static final String TABLE_MESSAGE_FIELD_IS_GROUP = "isGroup";
    public static final String TABLE_MESSAGE_FIELD_FROM = "msgFrom";
    public static final String TABLE_MESSAGE_FIELD_TO = "msgTo";
    /**
     * Same value as TABLE_ZIBIL_FIELD_MSG_ID. Many message and zibil columns share names in the
     * same way.
     */
    public static final String TABLE_MESSAGE_FIELD_MSG_ID = "msgId";
    public static final String TABLE_MESSAGE_FIELD_IS_INCOMING = "isIncoming";
    public static final String TABLE_MESSAGE_FIELD_IS_UNREAD = "isUnread";
    public static final String TABLE_MESSAGE_FIELD_SEEN = "seen";
    public static final String TABLE_MESSAGE_FIELD_TYPE = "type";
    public static final String TABLE_MESSAGE_FIELD_REL_ID = "relID";
    public static final String TABLE_MESSAGE_FIELD_DATE = "date";
    public static final String TABLE_MESSAGE_FIELD_CHAT = "chatWith";
    public static final String TABLE_MESSAGE_FIELD_INFO = "info";
    /**
     * Message text column. Its value differs from the zibil table's TABLE_ZIBIL_FIELD_MSG even
     * though most other columns in the two tables match.
     */
    public static final String TABLE_MESSAGE_FIELD_MSG = "message_msg";
    public static final String TABLE_MESSAGE_FIELD_EXTRA = "extra";
    public static final String TABLE_MESSAGE_FIELD_STATUS = "status";
    public static final String TABLE_MESSAGE_FIELD_FILE_SIZE = "file_size";
    public static final String TABLE_MESSAGE_VIDEO_FILE_DURATION = "file_duration";
    public static final String TABLE_MESSAGE_IS_OUTGOING_SMS = "table_message_is_outgoing_sms";
    /**
     * A column in the message table. It is a different string from the table name
     * TABLE_MESSAGE_CALULATION_INFO below, although the constant names look alike.
     */
    public static final String TABLE_MESSAGE_FIELD_CALCULATION_INFO = "msg_calulation_info";
    public static final String TABLE_MESSAGE_REPLY_ID = "reply_message_id";
    /**
     * The value differs from TABLE_MESSAGE_FIELD_LIVE_DURATION on the next line, so the two
     * constants cannot stand in for each other.
     */
    public static final String TABLE_MESSAGE_LIVE_DURATION = "message_live_duration";
    public static final String TABLE_MESSAGE_FIELD_LIVE_DURATION = "msg_Live_duration";
    public static final String TABLE_MESSAGE_NEED_TO_DOWNLOAD_MESSAGE = "need_to_download";
    public static final String TABLE_MESSAGE_FIELD_FILE_EXTENSION = "ext";
    public static final String TABLE_MESSAGE_FILE_TRANSFER_ID = "msg_file_transfer_id";
    public static final String TABLE_MESSAGE_BYTE_DATA = "msg_byte_data";
    /**
     * These three values extend the message_live_duration prefix of TABLE_MESSAGE_LIVE_DURATION
     * with a suffix each, so all four are distinct strings.
     */
    public static final String TABLE_MESSAGE_LIVE_DURATION_TIME = "message_live_duration_time";
    public static final String TABLE_MESSAGE_LIVE_DURATION_FIELD_ID = "message_live_duration_id";
    public static final String TABLE_MESSAGE_LIVE_DURATION_MSG_ID = "message_live_duration_msg_id";
    public static final String TABLE_MESSAGE_IMAGE_URL = "table_message_image_url";
    /**
     * Here the value repeats the constant's name in capitals, as it does for several constants
     * below.
     */
    public static final String TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL = "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL";
    public static final String TABLE_MESSAGE_IS_VIDEO_URL = "TABLE_MESSAGE_IS_VIDEO_URL";
    public static final String TABLE_MESSAGE_EMAIL = "table_message_email";
    public static final String TABLE_MESSAGE_FIELD_MESSAGE_EDITED = "message_edit";
    public static final String TABLE_MESSAGE_ENCRYPT_MESSAGE = "table_message_encrypt_message";
    public static final String TABLE_MESSAGE_ENCRYPT_INFO = "table_message_encrypt_info";
    /**
     * The value leaves out the encrypt part of the constant name. The same holds for the next
     * value and for TABLE_MESSAGE_ENCRYPT_REMOTE_PATH, so search by the value when looking these
     * up.
     */
    public static final String TABLE_MESSAGE_ENCRYPT_RESEND_COUNT = "table_message_resend_count";
    public static final String TABLE_MESSAGE_ENCRYPT_EXIST_KEY = "table_message_exist_key";
    public static final String TABLE_MESSAGE_ENCRYPT_THUMB = "table_message_encrypt_thumb";
    public static final String TABLE_MESSAGE_ENCRYPT_REMOTE_PATH = "table_message_remote_path";

    /**
     * Table name whose columns follow, all prefixed TABLE_MESSAGE_CALULATION_INFO_. Its value
     * matches none of the message table's column names.
     */
    public static final String TABLE_MESSAGE_CALULATION_INFO = "message_info";
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_ID = "messageInfo_id";
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_CALCULATION_ID = "zangiMessage_id";
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_HAS_LINK = "zangiMessageInfo_hasLink";
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_HAS_SMILE = "zangiMessageInfo_hasSmile";
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_WIDTH = "zangiMessageInfo_width";
    /**
     * Unlike the constant on the line above, this value begins with a lower-case letter after its
     * leading word, so two values that look alike can differ in case.
     */
    public static final String TABLE_MESSAGE_CALULATION_INFO_FIELD_LWIDTH = "zangimessageInfo_lWidth";

    /**
     * Link table. Its columns carry a table_links_ prefix, including the message id and
     * conversation jid that tie a row to a message.
     */
    public static final String TABLE_LINKS = "table_links";
    public static final String TABLE_LINKS_MSG_ID = "table_links_msg_id";
    public static final String TABLE_LINKS_URI = "table_links_uri";
    public static final String TABLE_LINKS_URI_STATUS = "table_links_uri_status";
    /**
     * The constant is spelled TILE, but its value ends in _title.
     */
    public static final String TABLE_LINKS_TILE = "table_links_title";
    public static final String TABLE_LINKS_DESCRIPTION = "table_links_description";
    public static final String TABLE_LINKS_IMAGE_NAME = "table_links_image_name";
    public static final String TABLE_LINKS_CONVERSATION_JID = "table_links_conv_jid";

    /**
     * These five values are identical to their constant names.
     */
    public static final String TABLE_MESSAGE_FIELD_PARENT_ID = "TABLE_MESSAGE_FIELD_PARENT_ID";
    public static final String TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE = "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE";
    public static final String TABLE_MESSAGE_CANNONICAL_URL = "TABLE_MESSAGE_CANNONICAL_URL";
    public static final String TABLE_MESSAGE_DESCRIPTION = "TABLE_MESSAGE_DESCRIPTION";
    public static final String TABLE_MESSAGE_TITLE = "TABLE_MESSAGE_TITLE";

    public static final String TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE = "TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE";
    public static final String TABLE_MESSAGE_PART_COUNT = "TABLE_MESSAGE_PART_COUNT";
    public static final String TABLE_MESSAGE_TRANSFER_STATUS = "TABLE_MESSAGE_TRANSFER_STATUS";
    /**
     * The constant ends in IDS, but its value ends in _ID.
     */
    public static final String TABLE_MESSAGE_FIELD_GROUP_MESSAGES_IDS = "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID";
    public static final String TABLE_MESSAGE_VERIFIED = "TABLE_MESSAGE_VERIFIED";

    /**
     * The value has no table prefix, unlike the neighbouring message columns.
     */
    public static final String TABLE_MESSAGE_E2E_ENCRYPT_INFO = "e2e_encrypt_info";

    //////////Contact///////////////////
    public static final String TABLE_CONTACTS = "contacts2";
    /**
     * Id column of the contacts table. The TABLE_CONTACTS value above ends in the digit 2, and
     * every contacts column starts with contact_.
     */
    public static final String TABLE_CONTACTS_FIELD_ID = "contact_field_auto_increment_id";
    public static final String TABLE_CONTACTS_CONTACT_NUMBER_IDS = "contact_number_ids";
    public static final String TABLE_CONTACTS_IS_SYNCED = "contact_synced";
    public static final String TABLE_CONTACTS_IS_INTERNAL = "contact_internal";
    public static final String TABLE_CONTACTS_IS_DOWNLOAD_AVATAR_FROM_SERVER = "contact_downloaded_Avatar_From_Server";
    public static final String TABLE_CONTACTS_IS_DELETE_OBJECT = "contact_isDeletedObject";
    public static final String TABLE_CONTACTS_FIELD_MODIFY_DATE = "contact_modify_date";
    public static final String TABLE_CONTACTS_FIELD_FIRST_NAME = "contact_first_name";
    public static final String TABLE_CONTACTS_FIELD_LAST_NAME = "contact_last_name";
    public static final String TABLE_CONTACTS_FIELD_VERSION = "contact_version";
    public static final String TABLE_CONTACTS_IDENTIFIER = "contact_identifier";
    public static final String TABLE_CONTACTS_CONTACT_ID = "contact_id";
    public static final String TABLE_CONTACTS_FIELD_STATUS = "contact_field_status";
    /**
     * The numbers table has its own favourite column, TABLE_NUMBER_FIELD_IS_FAVORITE, under a
     * different name.
     */
    public static final String TABLE_CONTACTS_FIELD_IS_FAVORITE = "contact_favorite";
    //////////Numbers///////////////////
    public static final String TABLE_NUMBERS = "numbers";
    /**
     * The numbers table declares two id-like columns, this one and TABLE_NUMBER_FIELD_ID_NUMBER,
     * with different values.
     */
    public static final String TABLE_NUMBER_FIELD_ID = "number_field_id";
    public static final String TABLE_NUMBER_FIELD_ID_NUMBER = "table_number_id_number";
    /**
     * The constant says CONTACT_EXT_IDS, but the value is contact_ids.
     */
    public static final String TABLE_NUMBER_FIELD_CONTACT_EXT_IDS = "contact_ids";
    /**
     * Same value as TABLE_RECENT_FIELD_E164NUMBER, so joining numbers to recents on this name
     * needs table qualifiers.
     */
    public static final String TABLE_NUMBER_FIELD_E164_NUMBER = "e164number";
    public static final String TABLE_NUMBER_FIELD_LABEL = "label";
    public static final String TABLE_NUMBER_FIELD_DISPLAY_NUMBER = "display_number";
    public static final String TABLE_NUMBER_FIELD_DISPLAY_EMAIL = "display_email";
    public static final String TABLE_NUMBER_FIELD_IS_ZANGI = "is_zangi";
    public static final String TABLE_NUMBER_FIELD_IS_FAVORITE = "is_favorite";
    public static final String TABLE_NUMBER_ENGINE_VERSION = "table_number_engine_version";
    public static final String TABLE_NUMBER_FIELD_IS_SYNC_PROFILE = "is_syncProfile";

    //////////Recent/////////////////
    public static final String TABLE_RECENT = "recents";
    /**
     * The bare value id is also used by the bucket box, bucket, bucket images, users, countries,
     * user profile and blocked-number id constants.
     */
    public static final String TABLE_RECENT_FIELD_ID = "id";
    /**
     * The value status is shared with the message and zibil status columns.
     */
    public static final String TABLE_RECENT_FIELD_STATUS = "status";
    public static final String TABLE_RECENT_FIELD_CALL_TRAFFIC = "call_traffic";
    public static final String TABLE_RECENT_FIELD_E164NUMBER = "e164number";
    public static final String TABLE_RECENT_FIELD_START_TIME = "startTime";
    public static final String TABLE_RECENT_FIELD_END_TIME = "endTime";
    public static final String TABLE_RECENT_FIELD_CALL_ID = "call_id";
    /**
     * The constant says DISPLAY_NUMBER, but the value is number, the same string as
     * TABLE_BLOCKED_NUMBERS_CONTACT_NUMBER.
     */
    public static final String TABLE_RECENT_FIELD_DISPLAY_NUMBER = "number";
    public static final String TABLE_RECENT_FIELD_DISPLAY_EMAIL = "email";
    public static final String TABLE_RECENT_FIELD_NETWORK_CALL_NAME = "network_call_name";
    public static final String TABLE_RECENT_FIELD_NETWORK_ID = "network_id";
    public static final String TABLE_RECENT_FIELD_GROUP_FILED_ID = "recent_group_fled_uid";
    public static final String TABLE_RECENT_FIELD_BACK_TERMINATION = "recent_back_termination";
    //////////Zibil/////////////////
    public static final String TABLE_ZIBIL = "zibil_conversations";
    /**
     * Same string as the inherited BaseColumns._ID.
     */
    public static final String TABLE_ZIBIL_FIELD_ID = "_id";
    /**
     * From here to TABLE_ZIBIL_VIDEO_FILE_DURATION, every value except TABLE_ZIBIL_FIELD_MSG and
     * TABLE_ZIBIL_FIELD_SEEN_DELIVERED matches a message table column, so the two tables share
     * most column names.
     */
    public static final String TABLE_ZIBIL_FIELD_DATE = "date";
    public static final String TABLE_ZIBIL_FIELD_CHAT = "chatWith";
    public static final String TABLE_ZIBIL_FIELD_INFO = "info";
    public static final String TABLE_ZIBIL_FIELD_FROM = "msgFrom";
    public static final String TABLE_ZIBIL_FIELD_MSG = "message";
    public static final String TABLE_ZIBIL_FIELD_TO = "msgTo";
    public static final String TABLE_ZIBIL_FIELD_MSG_ID = "msgId";
    public static final String TABLE_ZIBIL_FIELD_IS_INCOMING = "isIncoming";
    public static final String TABLE_ZIBIL_FIELD_IS_UNREAD = "isUnread";
    public static final String TABLE_ZIBIL_FIELD_SEEN = "seen";
    public static final String TABLE_ZIBIL_FIELD_TYPE = "type";
    public static final String TABLE_ZIBIL_FIELD_STATUS = "status";
    public static final String TABLE_ZIBIL_FIELD_SEEN_DELIVERED = "seenDelivered";
    public static final String TABLE_ZIBIL_FIELD_EXTRA = "extra";
    public static final String TABLE_ZIBIL_FIELD_FILE_SIZE = "file_size";
    public static final String TABLE_ZIBIL_VIDEO_FILE_DURATION = "file_duration";

    /**
     * Along with isGroup below, these columns have no counterpart of the same name among the
     * message constants.
     */
    public static final String TABLE_ZIBIL_FIELD_IS_DELIVERED = "isDelivered";
    public static final String TABLE_ZIBIL_FIELD_IS_GROUP = "isGroup";
    /**
     * By their prefix these two columns belong to the box images table declared further down, not
     * to the zibil table above them.
     */
    public static final String TABLE_BOX_IMAGES_FIELD_IMAGE_ID = "image_id";
    /**
     * The value box_id is not the same as the bucket box table's own id column,
     * TABLE_BUCKET_BOX_FIELD_ID, whose value is id.
     */
    public static final String TABLE_BOX_IMAGES_FIELD_BOX_ID = "box_id";
    //////////Conversation/////////////////
    public static final String TABLE_CONVERSATION = "t_conversation";
    /**
     * Conversation columns mostly carry a c_ prefix. TABLE_CONVERSATION_SERVER instead repeats its
     * constant name.
     */
    public static final String TABLE_CONVERSATION_FIELD_ID = "c_conversation_id";
    public static final String TABLE_CONVERSATION_JID = "c_conversation_jid";
    public static final String TABLE_CONVERSATION_EMAIL = "c_conversation_email";
    public static final String TABLE_CONVERSATION_LAST_MESSAGE = "c_conversation_last_message";
    public static final String TABLE_CONVERSATION_UNREAD_MESSAGES_COUNT = "c_conversation_unread_messages_count";
    public static final String TABLE_CONVERSATION_GROUP_ID = "c_group_id";
    public static final String TABLE_CONVERSATION_LAST_MESSAGE_ID = "c_last_message_id";
    public static final String TABLE_CONVERSATION_LAST_UPDATE_DATE = "c_last_update_date";
    public static final String TABLE_CONVERSATION_FIELD_BACKGROUND = "c_background";
    public static final String TABLE_CONVERSATION_EDIT_MESSAGE_ID = "c_edit_message_id";
    public static final String TABLE_CONVERSATION_FIELD_INCOMPLETE_TEXT = "c_incomplete_text";
    public static final String TABLE_CONVERSATION_REPLY_MESSAGE_ID = "c_reply_message_id";
    public static final String TABLE_CONVERSATION_SERVER = "TABLE_CONVERSATION_SERVER";
    public static final String TABLE_CONVERSATION_IS_PINNED = "c_conv_pinned";
    public static final String TABLE_CONVERSATION_PIN_UPDATE_DATE = "c_conv_pin_date";
    /**
     * The message table's outgoing-SMS column has a different value,
     * TABLE_MESSAGE_IS_OUTGOING_SMS, so the two cannot be swapped.
     */
    public static final String TABLE_CONVERSATION_IS_OUTGOING_SMS = "is_outgoing_sms";

    public static final String TABLE_CONVERSATION_SIZE = "t_c_size";
    /**
     * Columns of the conversation size table: one row per jid, with one size column per media
     * kind.
     */
    public static final String TABLE_CONVERSATION_SIZE_FIELD_ID = "t_c_size_field_id";
    public static final String TABLE_CONVERSATION_SIZE_JID = "t_c_size_jid";
    public static final String TABLE_CONVERSATION_SIZE_IMAGES = "t_c_images_size";
    public static final String TABLE_CONVERSATION_SIZE_VIDEOS = "t_c_videos_size";
    public static final String TABLE_CONVERSATION_SIZE_VOICE = "t_c_voice_size";
    public static final String TABLE_CONVERSATION_SIZE_FILES = "t_c_files_size";
    //Bucket box table
    public static final String TABLE_BUCKET_BOX = "bucket_box";
    public static final String TABLE_BUCKET_BOX_FIELD_ID = "id";
    public static final String TABLE_BUCKET_BOX_FIELD_ROW_COUNT = "row_count";
    public static final String TABLE_BUCKET_BOX_FIELD_COLUMN_COUNT = "column_count";
    /**
     * The value bucket_id is shared with TABLE_BUCKET_IMAGES_FIELD_BUCKET_ID.
     */
    public static final String TABLE_BUCKET_BOX_FIELD_BUCKET_ID = "bucket_id";

    //Bucket box images table
    public static final String TABLE_BOX_IMAGES = "box_images";
    /**
     * Position and count columns for an image inside a box, together with its file path.
     */
    public static final String TABLE_BOX_IMAGES_FIELD_X_POSITION = "x_position";
    public static final String TABLE_BOX_IMAGES_FIELD_Y_POSITION = "y_position";
    public static final String TABLE_BOX_IMAGES_FIELD_X_COUNT = "x_count";
    public static final String TABLE_BOX_IMAGES_FIELD_Y_COUNT = "y_count";
    public static final String TABLE_BOX_IMAGES_FIELD_FILE_PATH = "file_path";
    //Buckets
    public static final String TABLE_BUCKET = "bucket";
    public static final String TABLE_BUCKET_FIELD_ID = "id";
    public static final String TABLE_BUCKET_FIELD_TITLE = "title";
    public static final String TABLE_BUCKET_FIELD_PATH = "path";
    /**
     * The value key is also used by TABLE_SETTINGS_FIELD_KEY.
     */
    public static final String TABLE_BUCKET_FIELD_KEY = "key";
    public static final String TABLE_BUCKET_FIELD_IS_SEEN = "is_sticker_seen";
    public static final String TABLE_BUCKET_FIELD_DOWNLOADED = "downloaded";
    public static final String TABLE_BUCKET_FIELD_SORT_ID = "sort_id";
    public static final String TABLE_BUCKET_FIELD_IS_FOR_INFO = "is_for_info";
    public static final String TABLE_BUCKET_FIELD_FAKE = "fake";
    public static final String TABLE_BUCKET_FIELD_SHOW = "show";

    //Bucket Images
    public static final String TABLE_BUCKET_IMAGES = "bucket_images";
    /**
     * The bucket image columns reuse the bucket table's values title, path and id.
     */
    public static final String TABLE_BUCKET_IMAGES_FIELD_BUCKET_ID = "bucket_id";
    public static final String TABLE_BUCKET_IMAGES_FIELD_TITLE = "title";
    public static final String TABLE_BUCKET_IMAGES_FIELD_PATH = "path";
    public static final String TABLE_BUCKET_IMAGES_FIELD_ID = "id";
    //Message Status
    public static final String TABLE_MSG_STATUS = "t_msg_status";
    /**
     * Message status columns all carry a t_msg_status_ prefix and include a message id, a
     * conversation jid and a user id.
     */
    public static final String TABLE_MSG_STATUS_MSG_ID = "t_msg_status_msg_id";
    public static final String TABLE_MSG_STATUS_CONVERSATION_JID = "t_msg_status_conv_jid";
    public static final String TABLE_MSG_STATUS_USER_ID = "t_msg_status_user_id";
    public static final String TABLE_MSG_STATUS_MSG_STATUS = "t_msg_status_msg_status";
    public static final String TABLE_MSG_STATUS_TIME = "t_msg_status_time";
    //File worker parts
    public static final String tableFileWorkerPart = "FileWorkerPartTable";
    /**
     * File worker constants use lowerCamel names, unlike most others here, while their values stay
     * in snake case with a file_worker_ prefix.
     */
    public static final String tableFileWorkerPartId = "file_worker_part_id";
    public static final String tableFileWorkerPartKey = "file_worker_part_key";
    public static final String tableFileWorkerPartKeyIdx = "file_worker_part_key_idx";
    public static final String tableFileWorkerPartNumber = "file_worker_part_number";
    public static final String tableFileWorkerPartStartIndex = "file_worker_part_start_index";
    /**
     * The constant and its value share the same spelling, so both keep the form shown.
     */
    public static final String tableFileWorkerPartLenght = "file_worker_part_lenght";
    public static final String tableFileWorkerPartState = "file_worker_part_state";
    public static final String tableFileWorkerFileSize = "file_worker_file_size";
    //Settings
    public static final String TABLE_SETTINGS = "settings";
    /**
     * The settings table is a plain key and value pair.
     */
    public static final String TABLE_SETTINGS_FIELD_KEY = "key";
    public static final String TABLE_SETTINGS_FIELD_VALUE = "value";
    //Users table
    public static final String TABLE_USERS = "users";
    public static final String TABLE_USERS_USER_ID = "user_id";
    public static final String TABLE_USERS_USER_PASSWORD = "user_password";
    public static final String TABLE_USERS_IS_GENERATED_PASSWORD = "is_generated_password";
    /**
     * The users table has both this id column and TABLE_USERS_USER_ID, with different values.
     */
    public static final String TABLE_USERS_ID = "id";
    //Country flag
    public static final String TABLE_COUNTRIES = "countries";
    public static final String TABLE_COUNTRIES_FIELD_ID = "id";
    public static final String TABLE_COUNTRIES_FIELD_TITLE = "title";
    public static final String TABLE_COUNTRIES_FIELD_ISO = "iso";
    public static final String TABLE_COUNTRIES_FIELD_CODE = "code";
    /**
     * Listed under the country header, but its prefix ties it to the users table.
     */
    public static final String TABLE_USERS_COUNTRY_INFO = "user_country";
    //user profile
    public static final String TABLE_USER_PROFILE = "user_profile";
    public static final String TABLE_USER_PROFILE_FIELD_ID = "id";
    public static final String TABLE_USER_PROFILE_CONT_EXTID = "cont_extid";
    public static final String TABLE_USER_PROFILE_PHOTO_HASH = "photo_hash";
    /**
     * The value repeats the constant name, unlike the other profile columns.
     */
    public static final String TABLE_USER_PROFILE_PATH = "TABLE_USER_PROFILE_PATH";
    public static final String TABLE_USER_PROFILE_STATE = "profile_state";
    public static final String TABLE_USER_PROFILE_FIRST_NAME = "first_name";
    public static final String TABLE_USER_PROFILE_LAST_NAME = "last_name";
    //Mute items
    public static final String TABLE_MUTE = "mute_items";
    public static final String TABLE_MUTE_ID = "mute_id";
    public static final String TABLE_MUTE_TYPE = "mute_type";
    /**
     * The constant says INTEVAL, but the value is mute_delta.
     */
    public static final String TABLE_MUTE_INTEVAL = "mute_delta";
    public static final String TABLE_MUTE_TIME = "mute_time";
    /**
     * Three item id columns of different kinds follow: conversation, znum and string.
     */
    public static final String TABLE_MUTE_ITEM_CONV_ID = "mute_item_convid";
    public static final String TABLE_MUTE_ITEM_ZNUM_ID = "mute_item_znumid";
    public static final String TABLE_MUTE_ITEM_STR_ID = "mute_item_strid";
    //Pending table
    public static final String tablePending = "Pending";
    /**
     * The Pending constants also use lowerCamel names. Their values carry a pending_ prefix.
     */
    public static final String tablePendingId = "pending_id";
    public static final String tablePendingTime = "pending_time";
    public static final String tablePendingType = "pending_type";
    public static final String tablePendingMessage = "pending_message";
    public static final String tablePendingMessageId = "pending_message_id";
    public static final String tablePendingMessageType = "pending_message_type";
    /**
     * The constant says IsLock, but the value is pending_is_block_batch.
     */
    public static final String tablePendingIsLock = "pending_is_block_batch";
    public static final String tablePendingIsInternalMessage = "pending_is_internal";
    public static final String tablePendingParentId = "pending_parent_id";
    //Virtual Network
    public static final String TABLE_VIRTUAL_NETWORK = "t_virtual_network";
    /**
     * Virtual network columns carry a t_v_n_ prefix.
     */
    public static final String TABLE_VIRTUAL_NETWORK_ID = "t_v_n_id";
    public static final String TABLE_VIRTUAL_NETWORK_CALLNAME = "t_v_n_callname";
    public static final String TABLE_VIRTUAL_NETWORK_NIKNAME = "t_v_n_nikname";
    public static final String TABLE_VIRTUAL_NETWORK_LABEL = "t_v_n_label";
    /**
     * The blocked-number and member configuration constants sit under the virtual network header,
     * but their prefixes show the tables they belong to.
     */
    public static final String TABLE_BLOCKED_NUMBERS = "blocked_numbers";
    public static final String TABLE_BLOCKED_NUMBERS_CONTACT_NUMBER = "number";
    public static final String TABLE_BLOCKED_FIELD_ID = "id";
    public static final String TABLE_BLOCKED_NUMBERS__EXT_FIELD = "ext_field";
    /**
     * Member configuration columns are declared before their table name, which comes last in this
     * group.
     */
    public static final String TABLE_MEMBER_CONFIGURATION_ID = "t_m_c_id";
    public static final String TABLE_MEMBER_CONFIGURATION_GROUP_ID = "t_m_c_group_id";
    public static final String TABLE_MEMBER_CONFIGURATION_MEMBER_ID = "t_m_c_member_id";
    public static final String TABLE_MEMBER_CONFIGURATION_EDIT_PHOTO = "t_m_c_edit_photo";
    public static final String TABLE_MEMBER_CONFIGURATION_EDIT_NAME = "t_m_c_edit_name";
    public static final String TABLE_MEMBER_CONFIGURATION_ADD_MEMBER = "t_m_c_add_member";
    public static final String TABLE_MEMBER_CONFIGURATION_ADMIN_STATE = "t_m_c_admin_state";
    public static final String TABLE_MEMBER_CONFIGURATION = "t_member_configuration";
    //End to end security
    public static final String TABLE_SECURITY_KEY = "security_key";
    public static final String TABLE_SECURITY_KEY_ID = "security_key_id";
    /**
     * The record data column is paired with a length column on the next line.
     */
    public static final String TABLE_SECURITY_KEY_RECORD_DATA = "security_key_record_data";
    public static final String TABLE_SECURITY_KEY_REC_DATA_LENGTH = "security_key_rec_data_length";
    public static final String TABLE_SECURITY_KEY_O_KEY_PUBLIC = "security_key_o_key_public";
    /**
     * The end-to-end subscription table holds just an id and a status.
     */
    public static final String TABLE_END_TO_END_SUBSCRIPTION = "end_to_end_subscription";
    public static final String TABLE_END_TO_END_SUBSCRIPTION_ID = "end_to_end_subscription_id";
    public static final String TABLE_END_TO_END_SUBSCRIPTION_STATUS = "end_to_end_subscription_status";
    //Chat member table in Groups
    public static final String TABLE_CHAT_MEMBERS = "t_chat_members";
    /**
     * Chat member columns carry an m_ prefix. TABLE_CHAT_MEMBERS_CONFIGURATION_ID is a separate
     * column from the member configuration table's own id, TABLE_MEMBER_CONFIGURATION_ID.
     */
    public static final String TABLE_CHAT_MEMBERS_ID = "m_id";
    public static final String TABLE_CHAT_MEMBERS_JID = "m_chatjid";
    public static final String TABLE_CHAT_MEMBERS_USER_JID = "m_memberjid";
    /**
     * The constant says USER_TYPE, but the value is m_memberrole.
     */
    public static final String TABLE_CHAT_MEMBERS_USER_TYPE = "m_memberrole";
    public static final String TABLE_CHAT_MEMBERS_EMAIL = "m_chatemail";
    public static final String TABLE_CHAT_MEMBERS_CHATUID = "m_member_chat_uid";
    public static final String TABLE_CHAT_MEMBERS_GROUP_ID = "m_member_group_id";
    public static final String TABLE_CHAT_MEMBERS_CONFIGURATION_ID = "m_member_configuration_id";
    //Gif table
    public static final String GIF_TABLE_NAME = "gif_Table";
    /**
     * Gif columns store thumbnail and full paths, size and a time value.
     */
    public static final String TABLE_GIF_ID = "gif_id";
    public static final String TABLE_GIF_THUMB_PATH = "gif_thumb_path";
    public static final String TABLE_GIF_PATH = "gif_path";
    public static final String TABLE_GIF_HEIGHT = "gif_height";
    public static final String TABLE_GIF_TIME = "gif_time";
    public static final String TABLE_GIF_WIDTH = "gif_width";
    /**
     * The three emoji columns are listed under the gif header, but they have their own emoji_
     * prefix.
     */
    public static final String TABLE_EMOJI_CODE = "emoji_code";
    public static final String TABLE_EMOJI_NAME = "emoji_name";
    public static final String TABLE_EMOJI_US = "emoji_us";
    //Groups Table
    public static final String TABLE_GROUP = "t_group";
    /**
     * Group columns carry a g_ prefix. The group id here has a different value from
     * TABLE_CONVERSATION_GROUP_ID and TABLE_CHAT_MEMBERS_GROUP_ID.
     */
    public static final String TABLE_GROUP_CONFIGURATION_ID = "g_configuration_id";
    public static final String TABLE_GROUP_FIELD_NAME = "g_name";
    public static final String TABLE_GROUP_FIELD_STATE = "g_state";
    public static final String TABLE_GROUP_FIELD_MEMBERS = "g_members";
    public static final String TABLE_GROUP_FIELD_AVATAR = "g_avatar";
    public static final String TABLE_GROUP_FIELD_TYPE = "g_type";
    public static final String TABLE_GROUP_FIELD_ID = "g_group_id";
    public static final String TABLE_GROUP_FIELD_STATUS = "g_status";
    public static final String TABLE_GROUP_FIELD_RECENT_ID = "g_recent_id";
    public static final String TABLE_GROUP_FIELD_UID = "g_uid";
    /**
     * The value g_syncProfile mixes case in the same way as the numbers table's is_syncProfile.
     */
    public static final String TABLE_GROUP_FIELD_IS_SYNC_GROUP_PROFILE = "g_syncProfile";

}
