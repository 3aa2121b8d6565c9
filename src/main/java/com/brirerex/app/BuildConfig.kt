package com.brirerex.app

/** Build constants (what a Gradle buildConfigField would generate). */
object BuildConfig {
    const val WEB_BASE_URL = "https://www.site.example"
}
