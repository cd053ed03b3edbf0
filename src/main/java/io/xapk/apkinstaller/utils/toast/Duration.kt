package io.xapk.apkinstaller.utils.toast

enum class Duration {
    Short, Long
}
