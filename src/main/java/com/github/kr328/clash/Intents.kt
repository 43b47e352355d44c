package com.github.kr328.clash

import android.content.Intent
import kotlin.reflect.KClass

// An intent for one of the app's own screens; the manifest's package names the app.
val KClass<*>.intent: Intent
    get() = Intent().setClassName("com.github.moonApp.meta", java.name)
