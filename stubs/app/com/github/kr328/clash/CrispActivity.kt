// Stand-in for the outside customer-service chat, an online service that can't be had here: the
// 联系客服 button opens this screen, which says where to reach the service instead.
package com.github.kr328.clash

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CrispActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "在线客服暂不可用，请发邮件至 support@mail.example"
            setPadding(48, 48, 48, 48)
        })
    }
}
