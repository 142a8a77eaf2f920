/*
 * A five-page introductory screen in which swiping a ViewPager of fragments also scrubs a Lottie
 * animation, with a page indicator and close, previous and next buttons. onCreate builds the
 * layout, plays a short intro animation, wires the adapter, page listener, indicator and buttons,
 * then swaps in a custom scroller. After that, each scroll callback sets the animation progress
 * and each page selection updates which buttons are visible. Each page fragment reads its index
 * from its arguments and uses it to pick both its layout and what its learn-more button opens.
 */
package com.zalrebex.project

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.project.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.project.utils.ui.GettingStartedSeventhPageUI
import com.zalrebex.project.utils.ui.GettingStartedSixthPageUI
import com.zalrebex.project.utils.ui.GettingStartedThirdPageUI
import com.zalrebex.project.utils.ui.WhyZangiFragmentActivityUI
import com.rd.PageIndicatorView

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mLottieAnimationView: LottieAnimationView

    private lateinit var mCloseButton: ImageView
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView

    private lateinit var mPagerAdapter: WhyZangiPagerAdapter

    /**
     * Animation progress checkpoints by page: entry i is where page i sits. There are six entries
     * for five pages, so reading position + 1 stays in bounds even on the last page.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f)
    /**
     * Multiplier for the page-change scroll duration. A value of 1 leaves the ViewPager's own
     * duration unchanged.
     */
    private val ANIMATION_SPEED_FACTOR = 1

    /**
     * ViewPager reports the left visible page and an offset in [0, 1). The checkpoints for that
     * page and the next are combined with the offset through lerp, so the animation follows the
     * finger between pages.
     */
    private fun setAnimationProgress(position: Int, positionOffset: Float) {
        val fromTime = ANIMATION_TIMES[position]
        val toTime = ANIMATION_TIMES[position + 1]
        val progress = fromTime.lerp(toTime, positionOffset)
        mLottieAnimationView.progress = progress
    }

    // Swaps the ViewPager's private scroller via reflection so the page-change duration can be scaled.
    private fun setViewPagerScroller() {
        // If either private field is missing or inaccessible, the exception is swallowed and the
        // default scroller stays in place.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true

            // The ViewPager's own static interpolator is reused so that only the duration differs
            // from the stock behaviour.
            val sInterpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolator.isAccessible = true
            // Reading a static field takes a null receiver.
            val interpolator = sInterpolator[null] as Interpolator

            val newScroller = object : Scroller(this, interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }
            scroller[mViewPager] = newScroller
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    /**
     * Both buttons are hidden first, then shown by position: page 0 shows only next, pages 1–3
     * show both, and the last page shows only previous. This runs only from onPageSelected, so the
     * visibility before the first selection comes from the layout.
     */
    private fun updateButtonState(position: Int) {
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE
        when (position) {
            0 -> mNextButton.visibility = View.VISIBLE
            in 1..3 -> {
                mNextButton.visibility = View.VISIBLE
                mPreviousButton.visibility = View.VISIBLE
            }
            PAGE_COUNT - 1 -> mPreviousButton.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true for the LARGE and XLARGE screen-size buckets. A null context throws at the !!.
     */
    fun isTablet(context: Context?): Boolean {
        return ((context!!.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> finish()
            R.id.next_button_id -> {
                val currentItem = mViewPager.currentItem
                // The previous button only steps back while the index is above 0, so it never
                // requests a negative page.
                if (currentItem < mPagerAdapter.count) {
                    mViewPager.currentItem = mViewPager.currentItem + 1
                }
            }
            R.id.preview_button_id -> if (mViewPager.currentItem > 0) {
                mViewPager.currentItem = mViewPager.currentItem - 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tablet flag is passed to the layout builder; the views used below are read from it.
        val ui = WhyZangiFragmentActivityUI(this, isTablet(this))
        setContentView(ui)

        mLottieAnimationView = ui.animationView!!
        mLottieAnimationView.setAnimation("why-zangi.json")
        // Plays the animation from 0 to the first page's checkpoint over one second, so it rests
        // where page 0's scroll progress begins.
        ValueAnimator.ofFloat(0f, ANIMATION_TIMES[0])
                .setDuration(1000)
                .apply {
                    addUpdateListener { animation -> mLottieAnimationView.progress = (animation.animatedValue as Float) }
                }.start()

        mPagerAdapter = WhyZangiPagerAdapter(supportFragmentManager)
        mViewPager = ui.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // A limit equal to PAGE_COUNT keeps every page alive, so no page fragment is destroyed and
        // recreated while swiping.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                updateButtonState(position)
            }
        })

        mPagerIndicator = ui.pageIndicator!!
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = ui.closeImageView!!
        mPreviousButton = ui.previewBtn!!
        mNextButton = ui.nextBtn!!

        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Runs after the adapter is attached; the replaced scroller serves all later page changes.
        setViewPagerScroller()
    }

    /**
     * Each position gets a new fragment built through newInstance, which carries the index in its
     * arguments.
     */
    inner class WhyZangiPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return WhyZangiPagerFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    class WhyZangiPagerFragment : Fragment() {
        /**
         * Read from the arguments on every access; requireArguments throws if the fragment was
         * created without newInstance.
         */
        private val mSectionNumber: Int
            get() = requireArguments().getInt(ARG_SECTION_NUMBER)
        private lateinit var learnMoreButton: TextView
        private var mPackageManger: PackageManager? = null

        private fun setSectionNumber(sectionNumber: Int) {
            // Storing the index in the arguments bundle lets it survive when the FragmentManager
            // recreates the fragment.
            arguments = Bundle().apply { putInt(ARG_SECTION_NUMBER, sectionNumber) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            mPackageManger = context?.packageManager

            // Indices 0–4 map to page layouts. Any other index yields null and fails at the !!
            // below.
            val rootView: View? = when (mSectionNumber) {
                0 -> GettingStartedFirstPageUI(context!!)
                1 -> GettingSartedSecondPageUi(context!!)
                2 -> GettingStartedThirdPageUI(context!!)
                3 -> GettingStartedSixthPageUI(context!!)
                4 -> GettingStartedSeventhPageUI(context!!)
                else -> null
            }

            // Every page layout must contain a view with this id, or the cast and listener setup
            // fail.
            learnMoreButton = rootView!!.findViewById<TextView>(R.id.learn_more_button)
            learnMoreButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val appStoreUrl = getString(R.string.application_link)
                    // Pages 0–3 append a feature path to the base link string. Page 4 instead
                    // opens PremiumActivity and returns before the view intent is built.
                    val uri: Uri? = when (mSectionNumber) {
                        0 -> Uri.parse(appStoreUrl + "/features/security")
                        1 -> Uri.parse(appStoreUrl + "/features/bandwidth-usage")
                        2 -> Uri.parse(appStoreUrl + "/features/free-voice-and-video-chat")
                        3 -> Uri.parse(appStoreUrl + "/features/messaging")
                        4 -> {
                            val premiumIntent = Intent(activity, PremiumActivity::class.java)
                            startActivity(premiumIntent)
                            return
                        }
                        else -> null
                    }

                    // The view intent is started only if the package manager resolves at least one
                    // activity for it. Otherwise the click does nothing, and the same holds when
                    // no package manager was obtained.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    var list: List<ResolveInfo>? = null
                    if (mPackageManger != null) {
                        list = mPackageManger?.queryIntentActivities(intent, 0)
                    }
                    if (list != null && list.size > 0) {
                        startActivity(intent)
                    }
                }
            })
            return rootView
        }

        companion object {
            private const val ARG_SECTION_NUMBER = "section_number"

            fun newInstance(sectionNumber: Int): WhyZangiPagerFragment {
                val fragment = WhyZangiPagerFragment()
                fragment.setSectionNumber(sectionNumber)
                return fragment
            }
        }
    }

    companion object {
        /**
         * Drives the adapter count, the indicator count, the offscreen limit and the last-page
         * button rule. ANIMATION_TIMES needs one more entry than this value.
         */
        private const val PAGE_COUNT = 5
    }
}
