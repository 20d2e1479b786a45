package com.prirebex.auto.floating

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 悬浮菜单的菜单项容器
 */
class CircularActionMenu(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
