/*
 * Opens bundled asset files from the Custom folder. Callers must close the returned stream.
 */
package com.bratavan.core

import java.io.InputStream

class AssetReader {
    companion object {
        fun openAsset(path: String): InputStream =
            SingletonApplication.get().applicationContext.assets.open("Custom/$path")
    }
}
