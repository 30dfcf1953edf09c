/*
 * Shows the login screen, optionally branded for one eguide. At creation it fetches that eguide by
 * slug to set the title and logo and to offer an access-request email button. It also checks that
 * both fields are filled before calling login. The login response must include the current
 * eguide's slug, or it is treated as a failed login. On success it stores the account, clears the
 * eguide cache, moves on to a forwarded intent or the eguide's home screen, and finishes with
 * RESULT_OK. A 401 error goes to the same failure display.
 */
package com.zalvalor.eguide.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.playAnimation

import io.sentry.Sentry

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Pressing the keyboard's done action in the password field takes the same path as the
        // login button; returning true consumes the action.
        findViewById<EditText>(R.id.editPassword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            } else {
                false
            }
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener { view: View ->
            trackEvent("ui_action", "button_click", (view as TextView).text)
            onLoginClicked()
        }

        // When the NoSelectedEGuide exception is thrown, nothing is fetched and the screen keeps
        // its default, unbranded look.
        try {
            sendRequest(EGuideListRequest(this, this,
                    getParams = mapOf("slug" to eGuideSlug)) { response ->
                response.objects.firstOrNull()?.let {
                    onEGuideLoaded(it)
                }
            })
        } catch (ex: EGuideManager.NoSelectedEGuide) {
            // ignore
        }
    }

    fun animateShake() {
        findViewById<View>(R.id.loginLayout).playAnimation(R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        // update the UI with eguide details
        title = eGuide.name

        // load the logo image
        eGuide.institution.logo?.let {
            val imgLogo: ImageView = findViewById(R.id.imgLogo)
            // The dimension is given in pixels as a float and is truncated to Int for the size
            // limit.
            imgLogo.setNetworkImage(
                    megApplication.volley.imageLoader,
                    it.prependBaseUrl(),
                    this,
                    maxWidth = resources.getDimension(R.dimen.logo_max_width)
                            .toInt())
        }

        // add the access request button
        eGuide.accessRequestEmailAddress?.let {
            // A null or blank address leaves the access-request button untouched, so only eguides
            // with a real address show it.
            if (it.isNotBlank()) {
                val btnRequestLogin = findViewById<View>(R.id.btnRequestLogin)
                btnRequestLogin.visibility = View.VISIBLE
                btnRequestLogin.setOnClickListener {
                    val intent = createEmailIntent(
                            eGuide.accessRequestEmailAddress,
                            eGuide.accessRequestEmailSubject,
                            eGuide.accessRequestEmailBody
                    )
                    // startActivity throws, for example, ActivityNotFoundException when no app
                    // handles the email intent; the error is reported to Sentry and its message is
                    // shown instead of crashing.
                    try {
                        startActivity(intent)
                    } catch (ex: Exception) {
                        Sentry.capture(ex)
                        Toast.makeText(this, ex.message, Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        }
    }

    fun onLoginClicked() {
        val editUsername: EditText = findViewById(R.id.editUsername)
        val editPassword: EditText = findViewById(R.id.editPassword)

        // reset errors.
        editUsername.error = null
        // Both errors are cleared first so a message from an earlier attempt does not stay once
        // that field is fixed.
        editPassword.error = null

        // Check that both username and password were entered.
        if (editUsername.text.isEmpty()) {
            editUsername.error = getString(
                    R.string.username_prompt)
            editUsername.requestFocus()
            animateShake()
        } else if (editPassword.text.isEmpty()) {
            editPassword.error = getString(
                    R.string.password_prompt)
            editPassword.requestFocus()
            animateShake()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            login(editUsername.text.toString(), editPassword.text.toString())
        }
    }

    /**
     * Attempts to sign in using the given credentials. If the credentials are rejected, this
     * will display the error in the password field. On success, will finish the activity.
     */
    fun login(username: String, password: String) {
        // The spinner is hidden again in onLoginFail or onErrorResponse; on success the activity
        // finishes instead.
        setProgressVisible(true)
        // Passing this as the error listener sends network errors to onErrorResponse below.
        sendRequest(LoginRequest(username, password, {
            // ensure this user has access to the given eguide
            val eGuideSlug = getEGuideSlugOrNull()
            // Valid credentials still fail here when the user lacks the current eguide: for slug
            // "a" and response slugs {"b"} the user sees the invalid-login error. With no current
            // slug, any accepted login succeeds.
            if (eGuideSlug != null && !it.eguideSlugs.contains(eGuideSlug)) {
                onLoginFail()
            } else {
                onLoginSuccessful(it, eGuideSlug)
            }
        }, this))
    }

    /**
     * Called when user login fails
     */
    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        val editPassword = findViewById<TextView>(R.id.editPassword)
        editPassword.error = getText(
                R.string.invalid_username_password)
        editPassword.requestFocus()
    }

    /**
     * Called when user login was successful
     */
    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        // save the user's information; this also saves the token for future
        // requests
        megApplication.accountManager.setUserLoggedIn(loginResponse)
        // evict the eguide cache
        megApplication.eGuideLoader.eGuideCache.evictAll()
        // show a toast and finish
        Toast.makeText(this,
                getString(R.string.logged_in_success),
                Toast.LENGTH_LONG).show()
        trackEvent("ui_action", "login", "Login")
        // finish the activity
        if (intent.hasExtra(EXTRA_NEXT_INTENT)) {
            // start the next activity
            val nextIntent: Intent = intent.getParcelableExtra(
                    EXTRA_NEXT_INTENT)
            // remove the launcher category
            nextIntent.categories?.remove(Intent.CATEGORY_LAUNCHER)
            // A forwarded intent takes priority over the eguide home screen; the launcher category
            // is removed beforehand so it opens as an ordinary activity.
            startActivity(nextIntent)
        } else if (eGuideSlug != null) {
            // back to the homepage of the eguide
            val nextIntent = HomeActivity.Companion.createIntent(this,
                    eGuideSlug)
            startActivity(nextIntent)
        }
        // With neither a forwarded intent nor a slug, nothing new is started and the activity just
        // returns RESULT_OK to its caller.
        setResult(RESULT_OK)
        finish()
    }

    override fun onErrorResponse(error: VolleyError) {
        // The spinner is hidden for every error. Only 401 is shown as bad credentials; other
        // errors go to BaseActivity's default handling.
        setProgressVisible(false)
        // override this function in order to send a login fail event
        // on 401
        if (error.networkResponse?.statusCode == VolleySingleton.HTTP_401_UNAUTHORIZED) {
            // login fail
            onLoginFail()
        } else {
            super.onErrorResponse(error)
        }
    }

    fun setProgressVisible(progressVisible: Boolean) {
        // Passes loginForm as the view that the base helper toggles.
        setProgressVisible(progressVisible, R.id.loginForm)
    }

    companion object {

        const val EXTRA_NEXT_INTENT = "next-intent"

        fun createIntent(context: Context,
                eGuideSlug: String? = null,
                next: Intent? = null): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            eGuideSlug?.let {
                // The slug is stored under the extra key "eguide-slug".
                intent.putExtra("eguide-slug", it)
            }
            next?.let {
                intent.putExtra(EXTRA_NEXT_INTENT, it)
            }
            return intent
        }

        fun createIntent(context: Context, eGuide: EGuide): Intent {
            // Gives no next intent, so after login the user goes to this eguide's home screen.
            return createIntent(context, eGuide.slug)
        }
    }
}
