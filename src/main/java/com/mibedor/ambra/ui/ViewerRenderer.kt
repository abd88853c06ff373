/*
 * Draws a grid of image viewports with OpenGL ES 2.0 as a GLSurfaceView renderer. On the first
 * frame after a surface is created, setupGL compiles the shaders, uploads a unit-square quad and
 * reserves five texture names. Each later frame walks the layout's viewports. For each one it
 * uploads the cached image bitmap into the viewport's texture only when the image index changed,
 * sets window-level and rescale uniforms, and draws the quad through a transform that fits and
 * zooms the image, then draws any cached overlay bitmaps on top. The program id doubles as the
 * "needs setup" flag, and viewer, cache, study and both shader sources must be assigned before the
 * first frame.
 */
package com.mibedor.ambra.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils

import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.ImageProperties
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Matrix
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.base.WindowLevel
import com.mibedor.ambra.base.Zoom
import com.mibedor.ambra.services.Cache

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ViewerRenderer : GLSurfaceView.Renderer {
    /**
     * Five texture names. A viewport uses the slot equal to its position in the layout list, and
     * slot 4 is also bound for every overlay that gets drawn.
     */
    private val texturesId: IntArray
    private var hasCleared: Boolean = false
    /**
     * Supplies the layout, screen and toolbar sizes, context and full-screen flag. It must be
     * assigned before the surface is created, since onSurfaceCreated already reads it.
     */
    lateinit var viewer: Viewer

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Logger.print(Logger.TAG_GL, "Created renderer with size: " + viewer.width + " x " + viewer.height)
        // A new surface comes with a new GL context, in which the ids of an earlier one are dead:
        // setup runs again on the next frame, and every viewport reloads its texture.
        program = 0
        viewer.layout.resetAllViewportTextures()
    }

    override fun onDrawFrame(unused: GL10) {
        // program is 0 before the first frame and after every new surface, so setup runs lazily on
        // the GL thread with a current context. glUseProgram is needed only here because nothing
        // in this class binds another program.
        if (program == 0) {
            setupGL()
            GLES20.glUseProgram(program)
        }

        hasCleared = true
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glClearColor(
            0.0f,
            0.0f,
            0.0f,
            1.0f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Alpha blending lets overlay bitmaps drawn after the image show the image through their
        // transparent pixels.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnable(GLES20.GL_BLEND)

        // Counts every viewport, including ones without a series, so a viewport's texture slot is
        // its position in allViewports.
        var currentViewport = 0
        // UpdateViewports
        val viewports: ListIterator<Viewport> = viewer.layout.allViewports.listIterator()
        while (viewports.hasNext()) {
            val viewport = viewports.next()
            val series = viewport.series

            if (series != null) {
                val imageIndex = viewport.index
                val position = viewer.layout.getViewportPosition(viewport)
                // Layout positions are fractions of one frame edge: the usable height on a
                // landscape tablet, otherwise the view width. For example, position [0.5, 0, 0.5,
                // 0.5] with a 1000-pixel frame gives a 500 x 500 viewport starting at x = 500.
                val frameHeight = if (viewer.isLandscapeTablet()) viewer.screenHeight - viewer.toolbarOffset else viewer.width

                val startX = (position[0] * frameHeight).toInt()
                val startY = (position[1] * frameHeight).toInt()
                val width = (position[2] * frameHeight).toInt()
                val height = (position[3] * frameHeight).toInt()
                val maxHeight = viewer.screenHeight
                val toolbarSize = viewer.toolbarOffset

                val ratio: Float
                if (viewer.fullScreenMode) {
                    GLES20.glViewport(0, 0, frameHeight, maxHeight)
                    ratio = frameHeight.toFloat() / maxHeight
                } else {
                    // GL places viewports from the bottom-left corner, so y is measured up from
                    // the bottom of the screen past the frame and toolbar.
                    GLES20.glViewport(
                        startX,
                        0 + maxHeight - frameHeight - toolbarSize + startY,
                        width,
                        height
                    )
                    // Width over height of the viewport, which calculateScreenTransform uses to
                    // keep the image's aspect inside a non-square viewport.
                    ratio = width.toFloat() / height
                }

                // True only when the image is cached, in which case this viewport's texture is
                // left bound, so the texture parameters and draw calls below act on it.
                if (updateCurrentImage(viewport, imageIndex, currentViewport)) {
                    val image = series.images[imageIndex]
                    val context = viewer.context
                    viewport.hideLoading(context)
                    viewer.updatePHI(viewport)

                    // Note: the matrix is transposed before being passed to the shader.
                    val transform = calculateScreenTransform(image, viewport.currentZoom, ratio, viewer.layout.isWide()).transpose()
                    val uTrans = GLES20.glGetUniformLocation(program, "uTrans")
                    GLES20.glUniformMatrix3fv(uTrans, 1, false, FloatBuffer.wrap(transform.data))


                    // A window level set on the viewport takes priority over the image's original
                    // one.
                    var windowLevel = viewport.windowLevel ?: image.originalWindowLevel
                    val rescaleLevel = series.images[imageIndex].rescaleLevel
                    val split = needsSplit(image)

                    // MONOCHROME1 is rendered by inverting the window center.
                    if (split && image.isMono1) {
                        // A signed image just has its center negated. Unsigned example: 12 bits
                        // stored, slope 1, center 1000 gives a new center of 1 * 4096 - 1000 =
                        // 3096.
                        if (image.isSigned)
                            windowLevel = WindowLevel(windowLevel.width, -1 * windowLevel.center)
                        else
                            windowLevel = WindowLevel(
                                windowLevel.width,
                                rescaleLevel.slope * (1 shl image.bitsStored) - windowLevel.center
                            )
                    }

                    val uCenter = GLES20.glGetUniformLocation(program, "uCenter")
                    GLES20.glUniform1f(uCenter, windowLevel.center)
                    val uWidth = GLES20.glGetUniformLocation(program, "uWidth")
                    GLES20.glUniform1f(uWidth, windowLevel.width)

                    val uOverlay = GLES20.glGetUniformLocation(program, "uOverlay")
                    GLES20.glUniform1f(uOverlay, 0.0f)
                    val uSlope = GLES20.glGetUniformLocation(program, "uSlope")
                    GLES20.glUniform1f(uSlope, rescaleLevel.slope)
                    val uIntercept = GLES20.glGetUniformLocation(program, "uIntercept")
                    GLES20.glUniform1f(uIntercept, rescaleLevel.intercept)
                    val uTypeRange = GLES20.glGetUniformLocation(program, "uTypeRange")
                    // For 12 bits stored, uTypeRange is 4096. Because shl binds looser than minus,
                    // uTypeSignedMax is (1 shl 11) - 1 = 2047.
                    GLES20.glUniform1f(uTypeRange, (1 shl image.bitsStored).toFloat())
                    val uSignedMax = GLES20.glGetUniformLocation(program, "uTypeSignedMax")
                    GLES20.glUniform1f(uSignedMax, ((1 shl image.bitsStored - 1) - 1).toFloat())
                    val uSigned = GLES20.glGetUniformLocation(program, "uSigned")
                    GLES20.glUniform1f(uSigned, if (image.isSigned) 1.0f else 0.0f)
                    val uBitDepth = GLES20.glGetUniformLocation(program, "uBitDepth")
                    GLES20.glUniform1f(uBitDepth, (if (split) 16 else 8).toFloat())
                    val uPixelPercent = GLES20.glGetUniformLocation(program, "uPixelPercent")
                    // One over the image's row count, for example 0.002 for 500 rows.
                    GLES20.glUniform1f(uPixelPercent, 1.0f / image.getRows().toFloat())

                    // Linear filtering applies to the viewport texture bound by
                    // updateCurrentImage. The overlay pass below switches its own texture to
                    // nearest.
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR
                    )
                    GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR
                    )


                    // The six vertices are the two triangles of the unit-square quad uploaded in
                    // setupGL.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)

                    // For the overlay pass, the transform and every other uniform stay as set for
                    // the image; only the overlay flag and bit depth change, so overlays are
                    // placed over the image with the same fit and zoom.
                    GLES20.glUniform1f(uOverlay, 1.0f)
                    GLES20.glUniform1f(uBitDepth, 8.0f)

                    var overlayFound = false
                    // An overlay the image reports but that is not cached is not drawn, yet still
                    // counts as found.
                    for (i in 0 until Image.MAX_OVERLAYS) {
                        if (image.hasOverlay(i)) {
                            if (image.overlayCached[i]) {
                                // Cached overlays are decoded and uploaded again on every frame
                                // they are drawn, because all overlays share slot 4 and nothing
                                // records what it holds.
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturesId[4])
                                GLES20.glTexParameteri(
                                    GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_WRAP_S,
                                    GLES20.GL_CLAMP_TO_EDGE
                                )
                                GLES20.glTexParameteri(
                                    GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_WRAP_T,
                                    GLES20.GL_CLAMP_TO_EDGE
                                )
                                val texture = readOverlayTexture(
                                    cache.overlayCachePath(study, image, i)
                                )
                                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture, GLES20.GL_UNSIGNED_BYTE, 0)
                                texture.recycle()

                                // Nearest filtering keeps overlay pixels sharp instead of blending
                                // them with their neighbours.
                                GLES20.glTexParameteri(
                                    GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_MIN_FILTER,
                                    GLES20.GL_NEAREST
                                )
                                GLES20.glTexParameteri(
                                    GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_MAG_FILTER,
                                    GLES20.GL_NEAREST
                                )
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
                            }
                            overlayFound = true
                        }

                        // Stop looking past the first overlays if none was found so far
                        if (i > 2 && !overlayFound) {
                            // The test runs after index i is examined, so indices 0 to 3 are
                            // always checked, and the loop ends at i = 3 if none of them had an
                            // overlay.
                            break
                        }
                    }
                } else {
                    // When no image is ready, PDF, video and HL7 series get no loading indicator.
                    if (!series.isPDF() && !series.isVideo() && !series.isHL7()) {
                        val context = viewer.context
                        viewport.showLoading(context)
                    }
                }

                // Cleared for every viewport that has a series, whether or not its image was
                // drawn.
                viewport.pendingImageUpdates = 0
            }
            currentViewport++
        }

        viewer.layout.resetAllViewports()
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Returns true only when the series has an image at imageIndex and that image is cached. On
     * false, nothing is bound or uploaded. textureIndex selects the texturesId slot.
     */
    private fun updateCurrentImage(viewport: Viewport, imageIndex: Int, textureIndex: Int): Boolean {
        val series = viewport.series
        if (series != null && imageIndex < series.images.size) {
            val image: Image = series.images[imageIndex]
            if (image.cached) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturesId[textureIndex])
                // OpenGL ES 2.0 samples non-power-of-two textures only with CLAMP_TO_EDGE wrapping
                // and no mipmaps, which this setup and the linear filters satisfy.
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE
                )
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE
                )


                // Uploads only when the image index changed; otherwise the texture object still
                // holds the bitmap from an earlier frame.
                if (viewport.lastTextureLoaded != imageIndex) {
                    viewport.lastTextureLoaded = imageIndex
                    val path = cache.imageCachePath(study, image)
                    // readTexture also records the bitmap size in image.imageProperties, which
                    // needsSplit and calculateScreenTransform read with !!, so drawing an image
                    // depends on this upload having happened for it.
                    val texture: Bitmap = readTexture(path, image)

                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture, GLES20.GL_UNSIGNED_BYTE, 0)
                    // texImage2D copies the pixels into GL, so the bitmap can be recycled right
                    // away.
                    texture.recycle()
                }
                return true
            }
        }
        return false
    }

    private fun readTexture(imagePath: File, image: Image): Bitmap {
        val options = BitmapFactory.Options()
        // With inScaled false, the decoded bitmap keeps the file's pixel size and gets no
        // screen-density scaling.
        options.inScaled = false
        val bitmap = BitmapFactory.decodeFile(imagePath.toString(), options)

        // Components is 1 when more than 8 bits are stored and 4 otherwise. With DIAGNOSTIC or
        // STANDARD quality, the 1 makes needsSplit true.
        image.imageProperties =
            ImageProperties(
                bitmap.width,
                bitmap.height,
                if (image.bitsStored > 8) 1 else 4
            )

        return bitmap
    }

    private fun readOverlayTexture(imagePath: File): Bitmap {
        val options = BitmapFactory.Options()
        options.inScaled = false
        return BitmapFactory.decodeFile(imagePath.toString(), options)
    }


    /**
     * Sets a full-surface viewport; onDrawFrame replaces it for each viewport before drawing.
     */
    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }


    /**
     * 0 means no linked program. It is set to 0 by onSurfaceCreated and by initShaders on link
     * failure, and onDrawFrame checks it.
     */
    private var program = 0
    private lateinit var buffer: IntArray
    private lateinit var textureBuffer: IntArray

    /**
     * Texture coordinates, one pair per vertex of the array below. Both hold the same six (x, y)
     * points, which cover the unit square as two triangles: (0,1),(1,1),(0,0) and
     * (0,0),(1,1),(1,0).
     */
    private val textureVertices = floatArrayOf(
        0.0f,
        1.0f,
        1.0f,
        1.0f,
        0.0f,
        0.0f,
        0.0f,
        0.0f,
        1.0f,
        1.0f,
        1.0f,
        0.0f
    )

    /**
     * Positions stay in 0..1, and calculateScreenTransform maps them into clip space.
     */
    private val vertices = floatArrayOf(
        0.0f,
        1.0f,
        1.0f,
        1.0f,
        0.0f,
        0.0f,
        0.0f,
        0.0f,
        1.0f,
        1.0f,
        1.0f,
        0.0f
    )

    /**
     * True for DIAGNOSTIC or STANDARD quality with more than 8 bits stored and a single component.
     * Such a bitmap counts as twice the displayed height, so calculateScreenTransform halves it
     * and the shader is told 16 bits. It needs imageProperties to be set already.
     */
    private fun needsSplit(image: Image): Boolean {
        return (image.quality === Image.QUALITY.DIAGNOSTIC || image.quality === Image.QUALITY.STANDARD) && image.bitsStored > 8 && image.imageProperties!!.components == 1
    }

    private fun calculateScreenTransform(
        image: Image,
        zoom: Zoom,
        viewportRatio: Float,
        isWide: Boolean
    ): Matrix {
        // Maps the unit quad to clip space with y flipped: x' = 2x - 1 and y' = -2y + 1, so (0,0)
        // goes to the top-left corner (-1, 1) and (1,1) goes to (1, -1). Each branch below
        // replaces it.
        val matrix = Matrix(
            floatArrayOf(
                2.0f, 0.0f, -1.0f,
                0.0f, -2.0f, 1.0f,
                0.0f, 0.0f, 1.0f
            )
        )

        val imageProperties = image.imageProperties
        val split = needsSplit(image)

        val rewidth = imageProperties!!.width.toFloat()
        val reheight =
            imageProperties.height / (if (split) 2.0f else 1.0f)

        if (isWide) {
            // In the wide layout, x is divided by viewportRatio; in the other layout, y is
            // multiplied by it instead.
            if (rewidth > reheight) {
                val aspectRatio = reheight / rewidth
                matrix.set(floatArrayOf(
                    2.0f / viewportRatio, 0.0f, -1.0f / viewportRatio,
                    0.0f, -2.0f * aspectRatio, 1.0f - (1.0f - aspectRatio),
                    0.0f, 0.0f, 1.0f
                ))
            } else {
                val aspectRatio = rewidth / reheight
                matrix.set(floatArrayOf(
                    2.0f * aspectRatio * (1.0f / viewportRatio), 0.0f, -1.0f * aspectRatio * (1.0f / viewportRatio),
                    0.0f, -2.0f, 1.0f,
                    0.0f, 0.0f, 1.0f
                ))
            }
        } else {
            // Each branch shrinks the shorter image side and keeps it centred, because 1 - (1 - s)
            // equals half the scale. Example: a 512 x 256 image with viewportRatio 1 gives
            // aspectRatio 0.5 and y' = -y + 0.5, so the image spans y from 0.5 to -0.5, the middle
            // half of the viewport.
            if (rewidth > reheight) {
                val aspectRatio = reheight / rewidth
                matrix.set(floatArrayOf(
                    2.0f, 0.0f, -1.0f,
                    0.0f, -2.0f * viewportRatio * aspectRatio,
                    1.0f - (1.0f - aspectRatio * viewportRatio), 0.0f, 0.0f, 1.0f
                ))
            } else {
                val aspectRatio = rewidth / reheight
                matrix.set(floatArrayOf(
                    2.0f * aspectRatio, 0.0f, -1.0f * aspectRatio,
                    0.0f, -2.0f * viewportRatio, 1.0f - (1.0f - viewportRatio),
                    0.0f, 0.0f, 1.0f
                ))
            }
        }

        // The zoom scale sits between two matrices built from the zoom's texture offsets with
        // opposite signs, with the y offset scaled by viewportRatio as in the fit above. The fit
        // matrix is the leftmost factor of the product.
        val zoomMatrix = Matrix(zoom.scale)
        val translationMatrix = Matrix(-zoom.textureX, zoom.textureY * viewportRatio)
        val untranslationMatrix = Matrix(zoom.textureX, -zoom.textureY * viewportRatio)

        return matrix.multiply(translationMatrix).multiply(zoomMatrix).multiply(untranslationMatrix)
    }

    private fun setupGL() {
        // Attribute locations are valid only once the program is linked, so the shaders must be
        // built first.
        initShaders()

        // --------- Setup Vertex Buffer ---------
        buffer = IntArray(1)
        val aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glGenBuffers(1, buffer, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0])
        // GL needs a direct buffer in native byte order. Twelve floats at 4 bytes each make 48
        // bytes.
        val vertexBuffer = ByteBuffer.allocateDirect(4 * vertices.size)
        vertexBuffer.order(ByteOrder.nativeOrder())
        val mVertexBuffer = vertexBuffer.asFloatBuffer()
        mVertexBuffer.put(vertices)
        mVertexBuffer.position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * 4, mVertexBuffer, GLES20.GL_STATIC_DRAW)
        GLES20.glEnableVertexAttribArray(aPosition)
        // Two floats per vertex, tightly packed (stride 0). Offset 0 refers to the buffer bound to
        // GL_ARRAY_BUFFER at the time of this call, so each pointer call must follow its own bind.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, 0)

        // --------- Setup Texture Buffer ---------
        textureBuffer = IntArray(1)
        val aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glGenBuffers(1, textureBuffer, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBuffer[0])
        val textureBb = ByteBuffer.allocateDirect(4 * textureVertices.size)
        textureBb.order(ByteOrder.nativeOrder())
        val mTextureBuffer = textureBb.asFloatBuffer()
        mTextureBuffer.put(textureVertices)
        mTextureBuffer.position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTextureBuffer.capacity() * 4, mTextureBuffer, GLES20.GL_STATIC_DRAW)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, 0)

        // --------- Setup Texture ---------
        GLES20.glGenTextures(5, texturesId, 0)
    }


    /**
     * After deleting a shader that fails to compile or a program that fails to link, this throws.
     * vertShaderCode and fragShaderCode must be assigned first, since reading an unassigned
     * lateinit throws.
     */
    private fun initShaders() {
        // Load and compile shaders
        var vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        if (vertShader != 0) {
            GLES20.glShaderSource(vertShader, vertShaderCode)
            GLES20.glCompileShader(vertShader)
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(vertShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertShader)
                vertShader = 0
            }

            if (vertShader == 0) {
                throw RuntimeException("Error creating vertex shader.")
            }
        }
        var fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        if (fragShader != 0) {
            GLES20.glShaderSource(fragShader, fragShaderCode)
            GLES20.glCompileShader(fragShader)
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(fragShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragShader)
                fragShader = 0
            }
            if (fragShader == 0) {
                throw RuntimeException("Error creating frag shader.")
            }
        }

        // Creates OpenGL ES program executables
        program = GLES20.glCreateProgram()
        if (program != 0) {
            GLES20.glAttachShader(program, vertShader)
            GLES20.glAttachShader(program, fragShader)
            GLES20.glLinkProgram(program)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program)
                program = 0
            }
        }
        if (program == 0) {
            throw RuntimeException("Error creating program.")
        }
    }

    /**
     * Shader sources assigned from outside. A uniform name looked up in onDrawFrame that is absent
     * from them gets location -1, and GL ignores glUniform calls with -1.
     */
    lateinit var vertShaderCode: String
    lateinit var fragShaderCode: String

    /**
     * Runs on the GL thread (Viewer.cleanUp queues it). Frees what setupGL made, and nothing if
     * setupGL never ran.
     */
    fun cleanupRenderer() {
        if (!::buffer.isInitialized) return
        GLES20.glDeleteBuffers(1, buffer, 0)
        GLES20.glDeleteBuffers(1, textureBuffer, 0)
        GLES20.glDeleteTextures(5, texturesId, 0)
    }

    /**
     * Used to resolve the file paths of cached images and overlays. They are needed from the first
     * frame that finds a cached image.
     */
    lateinit var cache: Cache
    lateinit var study: Study

    init {
        // Only the array is made here. glGenTextures in setupGL fills it, and refills it whenever
        // a new surface triggers setup again.
        texturesId = IntArray(5)
    }
}
