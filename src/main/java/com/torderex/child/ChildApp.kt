package com.torderex.child

import android.app.Application
import com.torderex.core.FamilyStore

class ChildApp : Application() {
    val store by lazy { FamilyStore(this) }
    val remote by lazy { RemoteLink(this, store) }
}
