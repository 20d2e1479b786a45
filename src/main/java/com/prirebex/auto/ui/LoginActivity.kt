/*
 * Shows a login screen that resets the app to a logged-out state on creation and then submits
 * trimmed credentials to Api.Login. On entry it hides the floating circular menu, clears the
 * current script, stops the foreground service and wipes the stored user and password. Input
 * helpers keep a clear toggle checked while the user field has text, and they switch the password
 * field between masked and plain text. The login callback's work is posted through a main-looper
 * Handler, so view changes, storing credentials in Pref and the move to MainActivity run on the UI
 * thread.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import com.prirebex.auto.Pref
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.conf
import com.prirebex.auto.floating.FloatyWindowManger
import com.prirebex.auto.service.ForegroundService
import com.stardust.app.GlobalAppContext
import java.util.Locale

open class LoginActivity : BaseActivity() {

    private val LOG_TAG = "LoginActivity"
    /**
     * Bound to the main looper so Runnables posted from the login callback touch views on the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        FloatyWindowManger.hideCircularMenu()
        conf.ClearCurrentScript()
        ForegroundService.stop(GlobalAppContext.get())
        // Cleared before any new attempt, so a failed login leaves no earlier credentials stored;
        // they are written again only after a successful login.
        Pref.loginUser = ""
        Pref.loginPasswd = ""

        findViewById<TextView>(R.id.app_version).text = getVersionName()
        resources.getDrawable(R.drawable.ic_username, null).apply {
            // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set
            // first, here to 70 by 70 pixels.
            setBounds(0, 0, 70, 70)
            findViewById<EditText>(R.id.login_user).setCompoundDrawables(this, null, null, null)
        }
        resources.getDrawable(R.drawable.ic_password, null).apply {
            setBounds(0, 0, 70, 70)
            findViewById<EditText>(R.id.login_passwd).setCompoundDrawables(this, null, null, null)
        }
        findViewById<EditText>(R.id.login_user).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checked while the field has any text: typing one character checks it, and
                // deleting the last one unchecks it.
                findViewById<ToggleButton>(R.id.clearUser).isChecked = !TextUtils.isEmpty(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<ToggleButton>(R.id.clearUser).setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                findViewById<EditText>(R.id.login_user).setText(null)
                findViewById<EditText>(R.id.login_passwd).setText(null)

            }

        }
        findViewById<ToggleButton>(R.id.togglePwd).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<EditText>(R.id.login_passwd).setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance()
                );
            } else {
                findViewById<EditText>(R.id.login_passwd).setTransformationMethod(
                    PasswordTransformationMethod.getInstance()
                );
            }
        }

        findViewById<Button>(R.id.Login_btn_Login).setOnClickListener {
            onLogin(it)
        }

    }

    /**
     * Disables the login button for the whole attempt so it cannot be submitted twice. Every
     * outcome, including success, enables it again.
     */
    protected open fun onLogin(v: View) {
        findViewById<Button>(R.id.Login_btn_Login).isEnabled = false
        // The user name is trimmed and lowercased with the default locale, so " Admin " is sent
        // and stored as "admin". The password is only trimmed.
        val user = findViewById<EditText>(R.id.login_user).text.trim().toString().lowercase(Locale.getDefault())
        val passwd = findViewById<EditText>(R.id.login_passwd).text.trim().toString()
        // Both values must be non-empty after trimming, so a password made only of spaces counts
        // as empty.
        if (user.isNotEmpty() && passwd.isNotEmpty()) {
            Api.Login(user, passwd) { _, err ->
                Log.e("xxxxLoginActivity00", "token set = ${!Api.token.isNullOrEmpty()}")
                Log.e("xxxxLoginActivity00", "err = ${err}")
                // A non-null err is shown as a toast and the button is enabled for another try.
                if (err != null) {
                    handler.post(Runnable {
                        GlobalAppContext.toast(err)
                        findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
                    })
                } else {
                    handler.post(Runnable {
                        // Credentials are stored only on success. MainActivity is then started and
                        // this screen finished, so it leaves the back stack.
                        Pref.loginUser = user
                        Pref.loginPasswd = passwd
                        findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    })
                }
            }
        } else {
            // Empty input never reaches the API: a fixed toast is shown and the button is enabled
            // straight away.
            GlobalAppContext.toast("账号密码不能为空")
            findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
        }
    }


    override fun onBackPressed() {
        // Back sends the whole task to the background instead of closing the login screen.
        moveTaskToBack(true)
    }
}
