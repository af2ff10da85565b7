package com.calnevo.ringconn

import android.app.Activity

/**
 * The app's launcher activity and the target of every widget tap. Its screens are drawn by the
 * Flutter engine, which is not part of this project.
 */
class MainActivity : Activity()
