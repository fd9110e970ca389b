// Test stand-in for the game's official record site (https://seed.qq.com/act/a20240905record/):
// the static files in stubs/site.
package stubs

import java.io.File

object RecordSite {
    private const val prefix = "/act/a20240905record/"
    var root = File("stubs/site")

    fun answer(path: String): Pair<Int, ByteArray> {
        val file = File(root, path.removePrefix(prefix))
        return if (path.startsWith(prefix) && file.isFile) 200 to file.readBytes() else 404 to ByteArray(0)
    }
}
