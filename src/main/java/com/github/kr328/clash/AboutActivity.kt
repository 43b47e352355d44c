/*
 * Runs a login and logout screen that keeps two preference files in step: user_data holds the
 * server domain, the invite URL and the last subscription URL, and moon_prefs holds the saved
 * email, password, login flag and auth token. A click on the action button reads moon_prefs to
 * choose between two paths. Logout clears both files and deletes an imported config file. Login
 * posts the trimmed credentials as JSON to the domain's login endpoint through the shared OkHttp
 * client. The callbacks in the other files reach back through the public prefs and client and
 * through showToast, setupLoggedInUI and openSubscriptionPage. A button in the action bar opens a
 * dialog that leads to the purchase page.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.github.moonApp.meta.R
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Its members are public because LoginResultRunnable and UserInfoCallback read prefs and client
 * and call the UI methods from OkHttp callbacks.
 */
class AboutActivity : AppCompatActivity() {
    
    /**
     * Set in onCreate from user_data, so any callback that reads it must run after onCreate has
     * finished.
     */
    lateinit var prefs: SharedPreferences
    lateinit var accountEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var actionButton: Button
    /**
     * Each activity instance builds its own client with 30-second connect and read timeouts. The
     * first interceptor prints the URL, method and header names before the call and the status and
     * header names after it. The second interceptor passes the chain on unchanged.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            // 添加详细的网络请求和响应日志
            val request = chain.request()
            System.out.println("🌐 网络请求详情:")
            System.out.println("  - 请求URL: ${request.url}")
            System.out.println("  - 请求方法: ${request.method}")
            System.out.println("  - 请求头部: ${request.headers.names()}")
            
            // proceed runs the rest of the chain, including the second interceptor and the network
            // call, and its response is returned as is.
            val response = chain.proceed(request)
            
            System.out.println("📥 网络响应详情:")
            System.out.println("  - 响应状态码: ${response.code}")
            System.out.println("  - 响应消息: ${response.message}")
            System.out.println("  - 响应头部: ${response.headers.names()}")
            
            response
        }
        .addInterceptor { chain ->
            chain.proceed(chain.request())
        }
        .build()
    /**
     * Names the folder under filesDir/imported whose config.yaml is deleted on logout.
     */
    val FIXED_UUID = "a2cb807a-d972-4566-911f-78ada2bb7d62"

    /**
     * Hides the soft keyboard before leaving. When nothing has focus, a fresh View stands in so
     * the hide and clearFocus calls still have a view to act on.
     */
    override fun onBackPressed() {
        // 隐藏键盘
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus ?: View(this)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
        super.onBackPressed()
    }

    /**
     * The Up arrow takes the same path as Back, so the keyboard is hidden there too. Returning
     * true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        
        // The guard keeps a value that is already set; on a new instance the field is always unset
        // at this point.
        if (!::prefs.isInitialized) {
            prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE)
        }
        
        // 启用返回按钮并设置标题
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP)
        // The mask limits the change to the SHOW_HOME bit, so HOME_AS_UP from the previous call
        // stays set.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME)
        supportActionBar?.title = "登录/注册"
        
        // 初始化视图组件
        accountEditText = findViewById(R.id.et_account)
        passwordEditText = findViewById(R.id.et_password)
        actionButton = findViewById(R.id.btn_action)
        
        val btnCopyEmail = findViewById<Button>(R.id.btn_copy_email)
        
        // 处理操作按钮点击事件
        actionButton.setOnClickListener {
            System.out.println("=== 处理操作按钮点击 ===")
            
            // 直接从SharedPreferences检查登录状态
            val sharedPrefs = getSharedPreferences("moon_prefs", Context.MODE_PRIVATE)
            val savedEmail = sharedPrefs.getString("email", "") ?: ""
            val isLoggedIn = savedEmail.isNotEmpty()
            System.out.println("从SharedPreferences读取的账号: '$savedEmail'")
            System.out.println("登录状态: $isLoggedIn")
            
            if (isLoggedIn) {
                // 退出登录
                System.out.println("用户已登录，执行退出登录操作")
                showToast("已退出登录")
                
                // 清除登录状态
                prefs.edit().apply {
                    remove("email")
                    remove("password")
                    remove("last_subscription_url")
                    apply()
                }
                
                // 清除 SharedPreferences
                val sharedPrefs = getSharedPreferences("moon_prefs", Context.MODE_PRIVATE)
                sharedPrefs.edit().apply {
                    remove("login")
                    remove("email")
                    remove("password")
                    remove("auth_token")
                    remove("subscribe_url")
                    apply()
                }
                
                // 设置退出登录后的UI状态
                setupLoggedOutUI()
                
                // 清除配置文件
                try {
                    // The path is filesDir/imported/FIXED_UUID/config.yaml. A missing file or a
                    // failed delete is only logged, and by this point the UI has already switched
                    // to logged out.
                    val configFile = File(File(filesDir, "imported/$FIXED_UUID"), "config.yaml")
                    System.out.println("🗑️ 开始清除配置文件")
                    System.out.println("  - 配置文件路径: ${configFile.absolutePath}")
                    System.out.println("  - 文件是否存在: ${configFile.exists()}")
                    
                    if (configFile.exists()) {
                        val deleted = configFile.delete()
                        if (deleted) {
                            System.out.println("✅ 配置文件删除成功")
                        } else {
                            System.out.println("❌ 配置文件删除失败")
                        }
                    } else {
                        System.out.println("ℹ️ 配置文件不存在，无需删除")
                    }
                } catch (e: Exception) {
                    System.out.println("❌ 清除配置文件时发生异常")
                    System.out.println("  - 异常信息: ${e.message}")
                    e.printStackTrace()
                }
                
            } else {
                // 登录操作
                System.out.println("用户未登录，执行登录流程")
                
                // Both values are trimmed, so a field that holds only spaces counts as empty.
                val account = accountEditText.text.toString().trim()
                val password = passwordEditText.text.toString().trim()
                
                System.out.println("输入框获取的账号: '$account'")
                System.out.println("输入框获取的密码长度: ${password.length}")
                
                if (account.isEmpty() || password.isEmpty()) {
                    showToast("邮箱或者密码不能为空")
                    System.out.println("输入验证失败，不执行登录")
                    
                } else {
                    // Only the presence of an @ is checked. For example, the input " a@b " trims
                    // to "a@b" and passes.
                    if (account.contains("@")) {
                        System.out.println("输入验证通过，开始调用登录接口")
                        
                        System.out.println("🚀🚀🚀 doLoginaaa 方法开始执行 🚀🚀🚀")
                        val cleanAccount = account.trim()
                        val cleanPassword = password.trim()
                        // The domain is joined to the API path by plain string concatenation, so
                        // it must include a scheme for Request.Builder.url to accept it. An empty
                        // domain stops the login before any request is built.
                        val domain = prefs.getString("moon9Domain", "") ?: ""
                        System.out.println("📝 输入参数:")
                        System.out.println("  - 账号: '$cleanAccount' (长度: ${cleanAccount.length})")
                        System.out.println("  - 密码: '***' (长度: ${cleanPassword.length})")
                        System.out.println("  - 域名: '$domain'")
                        System.out.println("  - 完整URL: '$domain/api/v1/passport/auth/login'")
                        if (domain.isEmpty()) {
                            System.out.println("❌ 错误: 域名为空，无法发起请求")
                            // Inside a click listener this already runs on the main thread, so
                            // runOnUiThread shows the toast at once.
                            runOnUiThread {
                                showToast("域名未设置，请先配置域名")
                            }
                        } else {
                            // JSONObject does the escaping, so quotes or backslashes in the
                            // password come out valid in the body.
                            val jsonBody = JSONObject()
                                .put("email", cleanAccount)
                                .put("password", cleanPassword)
                                .toString()
                            // 日志中隐藏密码
                            System.out.println("📦 请求体 JSON: " + JSONObject().put("email", cleanAccount).put("password", "***"))
                            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                            System.out.println("✅ 请求体创建成功")
                            val request = Request.Builder()
                                .url("$domain/api/v1/passport/auth/login")
                                .post(requestBody)
                                .addHeader("Content-Type", "application/json")
                                .build()
                            System.out.println("🔗 请求对象创建完成")
                            System.out.println("  - URL: ${request.url}")
                            System.out.println("  - 方法: ${request.method}")
                            System.out.println("  - Headers: ${request.headers}")
                            System.out.println("⏳ 开始发起网络请求...")
                            // enqueue returns at once and the call runs on an OkHttp worker
                            // thread. The result arrives through LoginCallback, which is given the
                            // trimmed account and password.
                            client.newCall(request).enqueue(LoginCallback(this@AboutActivity, cleanAccount, cleanPassword))
                            System.out.println("📤 网络请求已发起，等待回调...")
                        }
                        
                    } else {
                        showToast("请输入正确邮箱")
                        System.out.println("输入验证失败，不执行登录")
                    }
                }
            }
            
            System.out.println("=== 操作按钮处理完成 ===")
        }
        
        // 处理复制邮箱按钮点击事件
        btnCopyEmail.setOnClickListener {
            // The first argument of newPlainText is only a label; the second argument is the text
            // that is copied.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("客服邮箱", "support@mail.example")
            clipboard.setPrimaryClip(clip)
            showToast("已复制客服邮箱")
        }
        
        // 从SharedPreferences加载保存的账号密码
        val sharedPrefs = getSharedPreferences("moon_prefs", Context.MODE_PRIVATE)
        // The fields are filled in from moon_prefs, so a logged-in user sees the saved email in a
        // disabled field while the password field is hidden.
        val savedEmail = sharedPrefs.getString("email", "") ?: ""
        val savedPassword = getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).getString("password", "") ?: ""
        
        // 设置输入框的值（自动回显）
        accountEditText.setText(savedEmail)
        passwordEditText.setText(savedPassword)
        
        // 根据登录状态设置UI
        if (savedEmail.isEmpty()) {
            setupLoggedOutUI()
        } else {
            setupLoggedInUI()
        }
        
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP)
        
        // Adds SHOW_CUSTOM without clearing the HOME_AS_UP and SHOW_HOME flags set earlier.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM)
        
        // 设置自定义布局显示购买按钮
        val customView = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            
            // 左侧占位空间
            val spacer = View(this@AboutActivity).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    weight = 1f
                }
            }
            
            // 购买按钮
            val buyButton = Button(this@AboutActivity).apply {
                text = "注册"
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setTextColor(ContextCompat.getColor(this@AboutActivity, android.R.color.white))
                
                // The dialog offers only a positive button. Closing it any other way does nothing,
                // and confirming calls openSubscriptionPage.
                setOnClickListener {
                    val builder = AlertDialog.Builder(this@AboutActivity)
                    builder.setTitle("Example Shop")
                        .setMessage("跳转购买页进行注册")
                        .setPositiveButton("注册") { _, _ ->
                        System.out.println("点击了购买页按钮")
                            openSubscriptionPage()
                        }
                    
                    val dialog = builder.create()
                    
                    dialog.show()
                }
                
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
            }
            
            addView(spacer)
            addView(buyButton)
        }
        
        supportActionBar?.customView = customView
        
        supportActionBar?.title="登录/注册"
    }
    
    // 打开订阅页面
    fun openSubscriptionPage() {
        // When inviteApiUrl in user_data is set, the page is that value plus /buy.html; for
        // example, a value ending in /x opens /x/buy.html. Otherwise a fixed address is used. The
        // try blocks catch the case where no app handles ACTION_VIEW, and a toast is shown
        // instead.
        val inviteApiUrl = prefs.getString("inviteApiUrl", "") ?: ""
        if (inviteApiUrl.isNotEmpty()) {
            // 使用 inviteApiUrl + "/buy.html"
            val subscriptionUrl = "$inviteApiUrl/buy.html"
            try {
                val intent = Intent(Intent.ACTION_VIEW, subscriptionUrl.toUri())
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
            }
        } else {
            // 使用默认地址
            val subscriptionUrl = "https://shop.example"
            try {
                val intent = Intent(Intent.ACTION_VIEW, subscriptionUrl.toUri())
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // 设置退出登录后的UI状态
    fun setupLoggedOutUI() {
        // Re-enables editing and shows the password field so that a new login can be typed in.
        accountEditText.isEnabled = true
        passwordEditText.visibility = View.VISIBLE
        actionButton.text = "登录"
        actionButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
    }
    
    // 设置登录后的UI状态
    fun setupLoggedInUI() {
        // Called from onCreate and from LoginResultRunnable after a successful login. It changes
        // views, so it must run on the main thread.
        accountEditText.isEnabled = false
        passwordEditText.visibility = View.GONE
        actionButton.text = "退出登录"
        actionButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray))
    }
    
    
    /**
     * Callers on OkHttp threads wrap this in runOnUiThread, as UserInfoCallback does.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
