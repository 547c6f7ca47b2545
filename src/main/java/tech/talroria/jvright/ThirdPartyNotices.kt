package tech.talroria.jvright

// Loads the bundled third-party notices text.
internal suspend fun NativeActivity.readThirdPartyNotices(): String = assets.open("THIRD_PARTY_NOTICES.txt")
    .bufferedReader()
    .use { reader -> reader.readText() }
