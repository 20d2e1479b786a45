package com.prirebex.auto.autojs

import com.stardust.app.GlobalAppContext

/**
 * 全局运行器
 */
object GlobalLauncher: Launcher(GlobalAppContext.get())
