/*
 * Runs a six-page onboarding pager inside the registration flow, with previous and next buttons, a
 * page indicator, and a "learn more" link on each page that opens a browser. onCreateView builds
 * the UI, attaches the adapter, indicator and click listeners, and then swaps the pager's scroller
 * through reflection. Page changes drive updateButtonState, and pressing next on the last page
 * hands control back to the registration manager through gettingStartedEnded. Each page is a child
 * fragment made by newInstance, which stores its index in the arguments bundle so a recreated
 * fragment can read it back.
 */
package com.zalrebex.project.screens.register

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.GettingStartedScreenUI
import com.rd.PageIndicatorView

/**
 * One click handler serves both buttons and tells them apart by view id.
 */
class GettingStartedScreen : BaseScreen(), View.OnClickListener {

    /**
     * In the shown code this listener is only stored and returned by its getter and setter.
     */
    private var loginPagesListener: LoginPagesListener? = null
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerAdapter: GettingStartedPagerAdapter
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView
    private lateinit var mPagerIndicator: PageIndicatorView
    private var mLottieAnimationView: LottieAnimationView? = null

    /**
     * Casts the host activity on every access, so it throws if the fragment is detached or hosted
     * by a different activity.
     */
    val screenManager: RegistrationManager
        get() = activity as RegistrationActivity

    // Replaces the ViewPager's private scroller so the page-change animation duration can be scaled.
    private fun setViewPagerScroller() {
        try {
            // Reflection on private members depends on ViewPager's field names. If either field is
            // missing, the catch blocks below leave the default scroller in place.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            // sInterpolator is static, so interpolatorField[null] reads it without an instance.
            // Reusing it keeps the pager's easing curve and changes only the duration.
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            val scroller = object : Scroller(
                context,
                interpolatorField[null] as Interpolator
            ) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    // The duration is multiplied by the speed factor. For example, a 600 ms scroll
                    // stays 600 ms with factor 1 and becomes 1200 ms with factor 2.
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }

            scrollerField.set(mViewPager, scroller)
        } catch (ignored: NoSuchFieldException) {
        } catch (ignored: IllegalAccessException) {
        }

    }

    /**
     * Both buttons are reset on every call, so settings from one page don't carry over. With
     * PAGE_COUNT 6, position 0 hides previous, and INVISIBLE keeps its layout space. Position 5
     * turns next into a text label.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.visibility = View.VISIBLE
        mNextButton.visibility = View.VISIBLE
        mNextButton.text = ""
        mPreviousButton.text = ""
        if (position == 0) {
            mPreviousButton.visibility = View.INVISIBLE
        }
        // On the last page the arrow icon is removed and replaced by the start label. Any other
        // page restores the icon with empty text.
        if (position == mPagerAdapter.count - 1) {
            mNextButton.ellipsize = TextUtils.TruncateAt.END
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mNextButton.text = getString(R.string.getting_starting_start_btn)
            mNextButton.gravity = Gravity.CENTER_VERTICAL
            mNextButton.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0)
            mNextButton.text = ""
        }
    }

    private fun setAnimationProgress(position: Int, positionOffset: Float) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        val context = this.context!!
        val tablet = isTablet(this.context!!)
        val gettingStartedScreenUI = GettingStartedScreenUI(context, tablet)
        screenManager.setTitle(R.string.titel_zangi)
        screenManager.setToolbarVisibility(false)
        mPagerAdapter = GettingStartedPagerAdapter(childFragmentManager)
        mViewPager = gettingStartedScreenUI.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // A limit of 6 keeps every page fragment alive on both sides of the current one, so pages
        // are not destroyed and re-inflated while swiping.
        mViewPager.offscreenPageLimit = PAGE_COUNT

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPix: Int) {
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        mPagerIndicator = gettingStartedScreenUI.pageIndicator!!

        // The count and starting selection are set before binding, and setViewPager then makes the
        // indicator follow swipes.
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)
        mPreviousButton = gettingStartedScreenUI.previewBtn!!
        mNextButton = gettingStartedScreenUI.nextBtn!!
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)
        // This must run after mViewPager is assigned, because the lateinit property would
        // otherwise throw.
        setViewPagerScroller()

        return gettingStartedScreenUI
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Changing currentItem here fires onPageSelected, which updates the buttons. Next on the last
     * page ends onboarding instead of moving.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.next_button_id -> {
                if (mViewPager.currentItem == mPagerAdapter.count - 1) {
                    screenManager.gettingStartedEnded()
                } else if (mViewPager.currentItem < mPagerAdapter.count) {
                    mViewPager.currentItem = mViewPager.currentItem + 1
                }
            }

            R.id.preview_button_id -> {
                // Previous stops at page 0, so the index never goes negative.
                if (mViewPager.currentItem > 0) {
                    mViewPager.currentItem = mViewPager.currentItem - 1
                }
            }
        }
    }

    fun getLoginPagesListener(): LoginPagesListener? {
        return loginPagesListener
    }

    fun setLoginPagesListener(loginPagesListener: LoginPagesListener?) {
        this.loginPagesListener = loginPagesListener
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the child FragmentManager and calls
     * getItem only for a position that has no fragment yet.
     */
    inner class GettingStartedPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return GettingStartedPagerFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    /**
     * The class is nested rather than inner, so the framework can recreate it with the no-argument
     * constructor. The page index survives recreation in the arguments.
     */
    class GettingStartedPagerFragment : Fragment() {
        /**
         * Read from the arguments on each access. requireArguments throws if the fragment was
         * built without newInstance.
         */
        private val mSectionNumber: Int
            get() = requireArguments().getInt(ARG_SECTION_NUMBER)
        private lateinit var learnMoreButton: TextView
        private var mPackageManger: PackageManager? = null

        private fun setSectionNumber(sectionNumber: Int) {
            arguments = Bundle().apply { putInt(ARG_SECTION_NUMBER, sectionNumber) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The package manager is kept for the click handler, which uses it to check that some
            // activity can open the link.
            mPackageManger = context?.packageManager
            // Page index 0 to 5 maps to one layout each, matching PAGE_COUNT.
            val rootView = when (mSectionNumber) {
                0 -> inflater.inflate(R.layout.getting_started_first_page, container, false)
                1 -> inflater.inflate(R.layout.getting_started_second_page, container, false)
                2 -> inflater.inflate(R.layout.getting_started_third_page, container, false)
                3 -> inflater.inflate(R.layout.getting_started_fourth_page, container, false)
                4 -> inflater.inflate(R.layout.getting_started_five_page, container, false)
                5 -> inflater.inflate(R.layout.getting_started_sex_page, container, false)
                else -> null
            }

            // Every page layout must contain learn_more_button, because findViewById is used
            // without a null fallback.
            learnMoreButton = rootView!!.findViewById(R.id.learn_more_button)
            learnMoreButton.setOnClickListener {
                // The base link is fetched on each click and a page-specific path is appended.
                val appLinkConfig = ProjectWrapper.getUrlByType(UrlConfigType.APPLICATION_LINK.ordinal)
                var uriUrl: Uri? = null
                when (mSectionNumber) {
                    0 -> {
                        uriUrl =
                            Uri.parse(appLinkConfig + "/sampleapp/multi-level-encryption/")

                    }
                    1 -> {
                        uriUrl =
                            Uri.parse(appLinkConfig + "/ignorance-by-design/")

                    }
                    2 -> {
                        uriUrl =
                            Uri.parse(appLinkConfig + "/sampleapp/secure-file-transfer/")

                    }
                    3 -> {
                        uriUrl =
                            Uri.parse(appLinkConfig + "/sampleapp/surveillance-free-conversations/")

                    }
                    4 -> {
                        uriUrl =
                            Uri.parse(appLinkConfig + "/sampleapp/always-high-speed-and-crystal-cle")

                    }
                    5 -> {
                        uriUrl = Uri.parse(appLinkConfig + "/peace-of-mind/")

                    }
                }
                val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
                // Checking for a matching activity first means startActivity only runs when
                // something can handle the view intent, which avoids ActivityNotFoundException.
                val resolveInfos = mPackageManger?.queryIntentActivities(launchBrowser, 0)

                if (resolveInfos != null && resolveInfos.size > 0) {
                    startActivity(launchBrowser)
                }
            }
            return rootView
        }

        companion object {
            private const val ARG_SECTION_NUMBER = "section_number"

            /**
             * The index goes into the arguments bundle instead of a constructor parameter, so it
             * is restored after process death or a configuration change.
             */
            fun newInstance(sectionNumber: Int): GettingStartedPagerFragment {
                val fragment = GettingStartedPagerFragment()
                fragment.setSectionNumber(sectionNumber)
                return fragment
            }
        }
    }

    companion object {
        /**
         * This value sets the adapter count, the indicator count and the offscreen page limit. It
         * has to match the number of layout branches in the page fragment.
         */
        private const val PAGE_COUNT = 6
    }

    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.2f)
    /**
     * An integer multiplier on scroll duration, so only whole-number scaling is possible. At 1 it
     * leaves durations unchanged.
     */
    private val ANIMATION_SPEED_FACTOR = 1
}
