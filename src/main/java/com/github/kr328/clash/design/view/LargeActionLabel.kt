package com.github.kr328.clash.design.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

// An action item of the main screen: its texts are the TextViews it holds.
class LargeActionLabel(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
