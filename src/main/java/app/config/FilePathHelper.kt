package app.config

import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.utils.FilePaths

/**
 * Where each kind of content is kept under the app's files folder (FilePaths), without a Context
 * at hand. Previews, full pictures and banners are stored encrypted; skins, badges, event art,
 * imported pictures and config are stored plain.
 */
object FilePathHelper {

    private fun context() = SPConfig.getContext()

    /** Previews of pictures, albums and battle cards. */
    fun previewPath(name: String?): String = FilePaths.imagePrePath(context(), name)

    /** Full pictures to play. */
    fun playPath(name: String?): String = FilePaths.imageGamePath(context(), name)

    fun importPreviewPath(name: String?): String = FilePaths.importPrePath(context(), name)

    fun importPlayPath(name: String?): String = FilePaths.importGamePath(context(), name)

    /** Event icons, home banners and the monthly daily banners. */
    fun bannerPath(name: String?): String = FilePaths.bannerPath(context(), name)

    fun badgePath(name: String?): String = FilePaths.badgePath(context(), name)

    fun skinFramePath(name: String?): String = FilePaths.skinFramePath(context(), name)

    fun skinBgPath(name: String?): String = FilePaths.skinBgPath(context(), name)

    fun skinEffectPath(name: String?): String = FilePaths.skinEffectPath(context(), name)

    /** Event art. */
    fun eventPath(name: String?): String = FilePaths.eventMatPath(context(), name)

    /** Downloaded config files. */
    fun configPath(name: String?): String = FilePaths.configPath(context(), name)

    fun sharePath(name: String?): String = FilePaths.shareImagePath(context(), name)

    /** Pictures saved to the shared Pictures folder. */
    fun picturesPath(name: String?): String = FilePaths.picturesPath(name)

    /** A battle head (1 to 30) bundled in the assets. */
    fun headUri(name: String?): String = "file:///android_asset/head/$name.png"
}
