/*
 * Declares a screen with no behaviour beyond AppCompatActivity.
 */
package com.github.kr328.clash

import androidx.appcompat.app.AppCompatActivity

class AppActivity : AppCompatActivity()
