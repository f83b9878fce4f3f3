/*
 * Hosts the app's single fragment container and decides where a launch starts. It applies the
 * saved language before creation and sets up a custom action bar. It then shows the welcome root
 * if a permission is missing, and the home root otherwise. Fragments reach the activity through
 * MainViewModel events, which bindViewModel routes to handlers for navigation, the title, toasts,
 * back, restarts and the donate, rating and accessibility dialogs. Every screen change goes
 * through navigateTo, where tags containing ROOT replace the whole back stack and other tags are
 * pushed onto it.
 */
package com.alveto.lockdown

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.alveto.lockdown.model.AppBundle
import com.alveto.lockdown.util.LocaleHelper
import com.alveto.lockdown.util.LockdownSettings
import com.alveto.lockdown.home.AboutFragment
import com.alveto.lockdown.home.HomeFragment
import com.alveto.lockdown.home.LanguageFragment
import com.alveto.lockdown.home.PersonalizeFragment
import com.alveto.lockdown.home.WelcomeFragment

class MainActivity : AppCompatActivity() {

    private lateinit var mainViewModel: MainViewModel

    /**
     * Guards startOnce so onStartReady runs at most once per activity instance when reached
     * through a start event; the direct call in onCreate does not check or set it.
     */
    private var started: Boolean = false
    private var timestamp: Long = 0L
    /**
     * Lookup cache used by findCachedView, keyed by view id; it holds only views that were found
     * and is never cleared.
     */
    val viewCache = mutableMapOf<Int, View>()

    /**
     * The context is wrapped before super.attachBaseContext so the activity's resources already
     * resolve in the saved language; a restarted instance passes through here again and picks up a
     * newly saved choice.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = LocaleHelper.INSTANCE.getSavedLanguage(newBase)
        val context = LocaleHelper.INSTANCE.wrapContextWithLanguage(newBase, locale)
        super.attachBaseContext(LocaleHelper.INSTANCE.wrapContext(context))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The action bar must be set up before bindViewModel, because title events look up the
        // custom title view that setupActionBar inflates.
        setupActionBar()
        bindViewModel()

        // The count returned is the value before this launch's increment, so the first launch
        // passes 0 to askReview.
        val count = incrementReviewCount()
        askReview(count)

        if (!LockdownSettings.isSupported(this) && LockdownSettings.needsStartSetup(this)) {
            onStartReady()
        }

        grantVip()

        if (LockdownSettings.isPermissionMissing(this)) {
            navigateTo(
                AppBundle("WELCOME_TAG_ROOT", null)
            )
        } else {
            navigateTo(
                AppBundle("HOME_TAG_ROOT", null)
            )
        }
    }

    /**
     * Counts launches in a cycle of six: stored values 0..4 are advanced by one and a stored 5
     * wraps to 0. For example, stored 4 saves 5 and returns 4, then stored 5 saves 0 and returns
     * 5.
     */
    private fun incrementReviewCount(): Int {
        val count = LockdownSettings.getIntPref(this, "REVIEW_COUNT_OPEN", 0)

        val next = if (count <= 4) {
            count + 1
        } else {
            0
        }

        LockdownSettings.saveIntPref(this, "REVIEW_COUNT_OPEN", next)
        return count
    }

    private fun askReview(count: Int) {
        LockdownSettings.getBooleanPref(this, "REVIEW_ASK", true)

        // The rating prompt on launch is switched off.
        if (false && count == 3) {
            showRatingDialog()
        }
    }

    /**
     * Sets the VIP preference when either listed package is installed; it never clears the flag,
     * so a flag set earlier stays true after uninstalling.
     */
    private fun grantVip() {
        if (LockdownSettings.isPackageInstalled(this, "com.example.focusios")
            || LockdownSettings.isPackageInstalled(this, "com.example.clickassistant.autoclicker")
        ) {
            LockdownSettings.saveBooleanPref(this, "VIP_USER", true)
        }
    }

    private fun onStartReady() {
    }

    private fun startIfNeeded() {
        startOnce()
    }

    /**
     * The flag is set before calling onStartReady, so a repeated start event during that call
     * cannot run it a second time.
     */
    private fun startOnce() {
        if (!started) {
            started = true
            onStartReady()
        }
    }

    fun onBillingInitialized() {
    }

    fun onPurchaseHistoryRestored() {
        // The billing processor is never initialized, so this always fails.
        throw UninitializedPropertyAccessException("lateinit property bp has not been initialized")
    }

    fun onError(requestCode: Int, throwable: Throwable?) {
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Returning the super result lets the framework decide whether the inflated menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.option_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow shown by updateBackButtonVisibility behaves the same as the system back
            // button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu1 -> {
                showDonateDialog()
                true
            }
            R.id.menu2 -> {
                LockdownSettings.openDeveloperPage(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupActionBar() {
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.action_bar_title)

        // Assigning rather than or-ing replaces any other system UI flags with the light status
        // bar flag, which asks for dark status bar icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun bindViewModel() {
        // The provider returns the same MainViewModel across configuration changes, and each
        // observer below is bound to this activity's lifecycle, so events are only delivered while
        // it is at least started.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.backButtonEvent.observe(this) { visible ->
            updateBackButtonVisibility(visible)
        }

        mainViewModel.navigationEvent.observe(this) {
            onNavigate(it)
        }

        mainViewModel.titleEvent.observe(this) { title ->
            setTitleText(title)
        }

        // Messages posted by the activity itself, such as the one from the donate dialog, also
        // arrive here and become toasts.
        mainViewModel.messageEvent.observe(this) { message ->
            showToast(message)
        }

        mainViewModel.backEvent.observe(this) {
            onBackRequested(it)
        }

        mainViewModel.ratingEvent.observe(this) {
            onRatingRequested(it)
        }

        mainViewModel.hideActionBarEvent.observe(this) {
            onHideActionBarChanged(it)
        }

        mainViewModel.restartEvent.observe(this) {
            onRestartRequested(it)
        }

        mainViewModel.donateEvent.observe(this) {
            onDonateRequested(it)
        }

        mainViewModel.startEvent.observe(this) {
            onStartRequested(it)
        }

        mainViewModel.clickEvent.observe(this) {
            onClickEvent(it)
        }

        mainViewModel.accessibilityEvent.observe(this) {
            onAccessibilityRequested(it)
        }
    }

    private fun updateBackButtonVisibility(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    private fun onNavigate(destination: AppBundle) {
        navigateTo(destination)
    }

    private fun setTitleText(text: String?) {
        // The non-null cast throws if the title view is not in the current hierarchy, for example
        // after the action bar's custom view has been removed.
        val titleView = findCachedView(R.id.action_bar_title_text) as AppCompatTextView
        titleView.text = text
    }

    private fun onHideActionBarChanged(hide: Boolean) {
        if (hide) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.show()
        }
    }

    private fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showDonateDialog() {
        // A one-element array serves as a mutable holder that the click lambdas and the positive
        // button all share; 0 matches the premium option checked by default.
        val index = intArrayOf(0)

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_donate, null)
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setView(dialogView)
        builder.setTitle(resources.getString(R.string.upgrade))

        val buyPremiumCheck = dialogView.findViewById<RadioButton>(R.id.buy_premium_check)
        val buyCoffeeCheck = dialogView.findViewById<RadioButton>(R.id.buy_a_coffee_check)
        val supportTeamCheck = dialogView.findViewById<RadioButton>(R.id.support_team_check)
        val installNewAppCheck = dialogView.findViewById<RadioButton>(R.id.install_newapp_check)

        val buyPremium = dialogView.findViewById<LinearLayout>(R.id.buy_premium)
        val buyACoffee = dialogView.findViewById<LinearLayout>(R.id.buy_a_coffee)
        val supportTeam = dialogView.findViewById<LinearLayout>(R.id.support_team)
        val installNewApp = dialogView.findViewById<LinearLayout>(R.id.install_newapp)

        buyPremiumCheck.isChecked = true

        // The dialog is cancelled first, and the branch then reads whichever option was last
        // selected. Only index 3, the install option, opens the developer page and posts a message
        // that the messageEvent observer shows as a toast.
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                dialog.cancel()
                when (index[0]) {
                    0, 1, 2 -> {
                    }
                    else -> {
                        LockdownSettings.openDeveloperPage(this@MainActivity)
                        mainViewModel.messageEvent.value = "Install Click Assistant or Focus IOS Application to become VIP user"
                    }
                }
        }

        // This row uses a listener class instead of a lambda, unlike the other three rows.
        buyPremium.setOnClickListener(RadioClickListener(buyPremiumCheck, buyCoffeeCheck, supportTeamCheck, installNewAppCheck, index))

        buyACoffee.setOnClickListener { view ->
            selectCoffee(buyPremiumCheck, buyCoffeeCheck, supportTeamCheck, installNewAppCheck, index, view)
        }

        supportTeam.setOnClickListener { view ->
            selectSupport(buyPremiumCheck, buyCoffeeCheck, supportTeamCheck, installNewAppCheck, index, view)
        }

        installNewApp.setOnClickListener { view ->
            selectInstall(buyPremiumCheck, buyCoffeeCheck, supportTeamCheck, installNewAppCheck, index, view)
        }

        val dialog = builder.create()
        // Animations are set on the created dialog's window, since the builder offers no hook for
        // them.
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun selectPremium(buyPremium: RadioButton, buyCoffee: RadioButton, support: RadioButton, install: RadioButton, index: IntArray, view: View) {
            buyPremium.isChecked = true
            buyCoffee.isChecked = false
            support.isChecked = false
            install.isChecked = false
            index[0] = 0
        }
    }

    /**
     * Each select method checks exactly one of the four buttons and writes its position into
     * index[0]: coffee 1, support 2, install 3. This mimics a radio group across separate layouts.
     */
    private fun selectCoffee(buyPremium: RadioButton, buyCoffee: RadioButton, support: RadioButton, install: RadioButton, index: IntArray, view: View) {
        buyPremium.isChecked = false
        buyCoffee.isChecked = true
        support.isChecked = false
        install.isChecked = false
        index[0] = 1
    }

    private fun selectSupport(buyPremium: RadioButton, buyCoffee: RadioButton, support: RadioButton, install: RadioButton, index: IntArray, view: View) {
        buyPremium.isChecked = false
        buyCoffee.isChecked = false
        support.isChecked = true
        install.isChecked = false
        index[0] = 2
    }

    private fun selectInstall(buyPremium: RadioButton, buyCoffee: RadioButton, support: RadioButton, install: RadioButton, index: IntArray, view: View) {
        buyPremium.isChecked = false
        buyCoffee.isChecked = false
        support.isChecked = false
        install.isChecked = true
        index[0] = 3
    }

    private fun showRatingDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rating, null)

        val builder = AppCompatAlertDialog.Builder(this@MainActivity)
        builder.setView(dialogView)

        // The dialog is created before the listeners are attached because each of them needs the
        // instance in order to dismiss it.
        val dialog = builder.create()

        val title = dialogView.findViewById<TextView>(R.id.dialog_rating_title)
        val buttonPositive = dialogView.findViewById<TextView>(R.id.dialog_rating_button_positive)
        val buttonFeedbackTitle = dialogView.findViewById<TextView>(R.id.dialog_rating_feedback_title)
        val buttonFeedbackSubmit = dialogView.findViewById<TextView>(R.id.dialog_rating_button_feedback_submit)
        val buttonFeedbackCancel = dialogView.findViewById<TextView>(R.id.dialog_rating_button_feedback_cancel)

        val ratingBar = dialogView.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)
        val feedbackIcon = dialogView.findViewById<TextView>(R.id.dialog_rating_icon)
        val feedback = dialogView.findViewById<EditText>(R.id.dialog_rating_feedback)
        val buttons = dialogView.findViewById<LinearLayout>(R.id.dialog_rating_buttons)
        val feedbackButtons = dialogView.findViewById<LinearLayout>(R.id.dialog_rating_feedback_buttons)

        // The rating listener is given the dialog and every view that onRatingChanged toggles, so
        // a rating change can switch the layout in place.
        ratingBar!!.setOnRatingBarChangeListener(RatingListener(this, dialog, buttonFeedbackTitle, feedback, feedbackButtons, buttons, feedbackIcon, title))

        buttonPositive?.setOnClickListener(fun(view: View) { dismissDialog(dialog, view) })
        buttonFeedbackSubmit?.setOnClickListener(fun(view: View) { submitFeedback(feedback, dialog, view) })
        buttonFeedbackCancel?.setOnClickListener(fun(view: View) { dismissCancel(dialog, view) })

        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()
    }

    /**
     * Only a full rating of 5 goes to the store; any lower value, such as 4.5, swaps the rating
     * views for the feedback form and leaves the dialog open.
     */
    fun onRatingChanged(dialog: AppCompatAlertDialog, feedbackTitle: TextView, feedback: EditText, feedbackButtons: LinearLayout, buttons: LinearLayout, feedbackIcon: TextView, title: TextView, ratingBar: RatingBar, rating: Float, fromUser: Boolean) {

        if (rating >= 5.0) {
            // The market scheme needs a store app to handle it. If none exists, startActivity
            // throws, the catch below ignores the error, and the preference is still saved and the
            // dialog closed.
            val uri = Uri.parse("market://details?id=$packageName")
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)

                startActivity(intent)
            } catch (e: Exception) {

            }

            // Records that the user has rated, so the REVIEW_ASK preference reads false from now
            // on.
            LockdownSettings.saveBooleanPref(this, "REVIEW_ASK", false)
            dialog.dismiss()
        } else {

            // The feedback title, field and buttons are shown while the stars, title, icon and
            // normal buttons are hidden, so only one set is visible at a time.
            feedbackTitle.visibility = (View.VISIBLE)
            feedback.visibility = (View.VISIBLE)
            feedbackButtons.visibility = (View.VISIBLE)

            buttons.visibility = (View.GONE)
            feedbackIcon.visibility = (View.GONE)
            title.visibility = (View.GONE)
            ratingBar.visibility = (View.GONE)
        }
    }

    private fun dismissDialog(dialog: AppCompatAlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun submitFeedback(feedback: EditText?, dialog: AppCompatAlertDialog, view: View) {
        val text = feedback!!.text.toString()

        // The trim predicate strips spaces and all control characters, so input made only of
        // whitespace or line breaks counts as empty. Empty input shakes the field and keeps the
        // dialog open; otherwise a thank-you toast is shown and the dialog closes. The text is
        // only checked here.
        if (TextUtils.isEmpty(text.trim { it <= ' ' })) {
            feedback.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rate_shake))
        } else {
            Toast.makeText(this, getString(R.string.thank_you_very_much), Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
    }

    private fun dismissCancel(dialog: AppCompatAlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun onBackRequested(event: Void?) {
        onBackPressed()
    }

    private fun onRatingRequested(event: Void?) {
        showRatingDialog()
    }

    private fun onClickEvent(event: Void?) {
        // no-op
    }

    private fun onRestartRequested(event: Void?) {
        restartActivity()
    }

    private fun restartActivity() {
        // The launching intent's extras are copied so the new instance starts with the same
        // inputs.
        val startIntent = Intent(this, MainActivity::class.java)
        val startExtras = intent.extras
        if (startExtras != null) {
            startIntent.putExtras(startExtras)
        }
        // Finishing the whole task before starting the new instance leaves just one MainActivity,
        // which then runs attachBaseContext and onCreate again from scratch.
        ActivityCompat.finishAffinity(this)

        ContextCompat.startActivity(
            this,
            startIntent,
            ActivityOptionsCompat.makeCustomAnimation(
                this,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).toBundle()
        )
    }

    private fun onAccessibilityRequested(event: Void?) {
        showAccessibilityDialog()
    }

    private fun showAccessibilityDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.accessibility_service))
        builder.setMessage(resources.getString(R.string.faq_accessibility_answer2))
        builder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            openAccessibilitySettings(dialog)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            cancelDialog(dialog)
        }
        builder.create().show()
    }

    /**
     * The Boolean payload is ignored; any start event leads to the once-only start.
     */
    private fun onStartRequested(started: Boolean?) {
        startIfNeeded()
    }

    private fun onDonateRequested(amount: String?) {
        showDonateDialog()
    }

    /**
     * The dialog is cancelled before leaving, so it is not still showing when the user comes back
     * from settings.
     */
    private fun openAccessibilitySettings(dialog: DialogInterface) {
        dialog.cancel()

        val manufacturer = Build.MANUFACTURER
        // Samsung devices first try a vendor-specific accessibility screen. If that intent has no
        // handler, startActivity throws and the generic accessibility settings open instead.
        if (manufacturer.equals("samsung", ignoreCase = true)) {
            try {
                startActivity(Intent("com.samsung.accessibility.installed_service"))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        } else {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    private fun cancelDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    private fun navigateTo(destination: AppBundle) {
        // Pending commits are run first, so a navigation queued just before this one is applied
        // before the back stack is popped or the container replaced.
        supportFragmentManager.executePendingTransactions()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = createFragment(destination.tag)

        // The test is a substring match on ROOT. For example, ABOUT_TAG is pushed with slide
        // animations (enter, exit, pop enter, pop exit) and can be popped with back. HOME_TAG_ROOT
        // instead pops every back-stack entry and replaces the container with no animation set.
        if (!destination.tag.contains("ROOT")) {
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
        } else {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // A destination bundle becomes the new fragment's arguments; with no bundle the fragment
        // keeps its default empty arguments.
        val arguments = destination.bundle
        if (arguments != null) {
            fragment!!.arguments = arguments
        }

        // The destination tag is also the fragment's tag in the manager, so it can be found again
        // by that tag.
        fragmentTransaction.replace(R.id.container, fragment!!, destination.tag)
        fragmentTransaction.commit()
    }

    /**
     * Maps a destination tag to a new fragment; the set of tags here must match those sent through
     * AppBundle, and names ending in _ROOT decide back-stack handling in navigateTo.
     */
    private fun createFragment(
        tag: String): Fragment? {
        // An unknown tag returns null, and the non-null assertions in navigateTo then throw a
        // NullPointerException instead of navigating.
        return when (tag) {
            "LANGUAGE_TAG" -> LanguageFragment()
            "HOME_TAG_ROOT" -> HomeFragment()
            "ABOUT_TAG" -> AboutFragment()
            "WELCOME_TAG_ROOT" -> WelcomeFragment()
            "PERSONALIZE_TAG" -> PersonalizeFragment()
            else -> null
        }
    }

    /**
     * A view that is not found is not cached, so later calls retry findViewById. A view that is
     * found is cached for the activity's lifetime, so after its layout is replaced the stale view
     * is still returned.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
