// Stands in for the imaging server's rendering engine: makes tiny real images (PNG, JPEG), overlays, a PDF and the
// per-image DICOM attributes, in the forms the app's Storage calls ask for and BitmapFactory decodes.
package stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.hypot

object Pixels {
    const val SIZE = 16

    /** Stored value of pixel (x, y) of frame/slice [k]: air outside a body disc, a brighter core that changes with k. */
    fun stored(img: Img, k: Int, x: Int, y: Int): Int {
        val r = hypot(x - SIZE / 2 + 0.5, y - SIZE / 2 + 0.5)
        val max = (1 shl img.bits) - 1
        return when {
            r > SIZE * 0.45 -> 0
            r < 1.5 + k % 4 -> max * 3 / 4
            else -> if (img.bits > 8) 1064 else max / 3
        }
    }

    /** 8-bit display value: 12-bit data through the attributes' window (center 40, width 400, intercept -1024). */
    private fun display(img: Img, k: Int, x: Int, y: Int): Int {
        val v = stored(img, k, x, y)
        return if (img.bits > 8) ((v - 1024 - 40 + 200) * 255 / 400).coerceIn(0, 255) else v
    }

    private fun encode(image: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()

    /** depth 16 on a >8-bit image: an 8-bit gray PNG twice as tall, high bytes on top, low bytes below (what the app splits). */
    fun frame(img: Img, k: Int, depth: Int, format: String): ByteArray {
        val split = depth == 16 && img.bits > 8
        val out = BufferedImage(SIZE, if (split) SIZE * 2 else SIZE, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            if (split) {
                val v = stored(img, k, x, y)
                out.raster.setSample(x, y, 0, v shr 8)
                out.raster.setSample(x, y + SIZE, 0, v and 0xff)
            } else out.raster.setSample(x, y, 0, display(img, k, x, y))
        }
        return encode(out, format)
    }

    /** An RGBA PNG: a white square outline on transparent pixels. */
    fun overlay(): ByteArray {
        val out = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB)
        for (i in 2 until SIZE - 2) for ((x, y) in listOf(i to 2, i to SIZE - 3, 2 to i, SIZE - 3 to i)) out.setRGB(x, y, -1)
        return encode(out, "png")
    }

    /** The attribute list of one image, as the attribute endpoint answers it. */
    fun attributes(study: Study, series: Series, img: Img, number: Int): List<Map<String, String>> {
        val tags = mutableMapOf("(0008,0016)" to img.sop, "(0008,0018)" to "${series.uid}.$number", "(0008,103E)" to series.description,
            "(0020,0013)" to "$number", "(0028,0002)" to "1", "(0028,0004)" to "MONOCHROME2", "(0028,0010)" to "$SIZE",
            "(0028,0011)" to "$SIZE", "(0028,0100)" to (if (img.bits > 8) "16" else "8"), "(0028,0101)" to "${img.bits}",
            "(0028,0103)" to "0", "(0028,0030)" to "0.5\\0.5", "(0028,0008)" to "${img.frames}")
        if (img.bits > 8) tags += mapOf("(0028,1050)" to "40", "(0028,1051)" to "400", "(0028,1052)" to "-1024", "(0028,1053)" to "1",
            "(0020,0037)" to "1\\0\\0\\0\\1\\0", "(0020,0032)" to "-4\\-4\\${number * 5}")
        if (img.overlay) tags["(6000,3000)"] = "1"
        tags += study.tags()
        return tags.map { mapOf("tag" to it.key, "value" to it.value) }
    }

    /** A one-page PDF that says [text]. */
    fun pdf(text: String): ByteArray {
        val content = "BT /F1 18 Tf 72 720 Td (${text.replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
