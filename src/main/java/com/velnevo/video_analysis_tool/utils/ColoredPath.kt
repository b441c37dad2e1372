/*
 * Keeps a drawn path together with its paint, tool type, stroke width and zoom scale at drawing
 * time. Because Path and Paint cannot be serialized directly, the custom hooks write the path as a
 * SerializablePath and the paint as plain values.
 */
package com.velnevo.video_analysis_tool.utils

import android.graphics.Paint
import android.graphics.Path
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

data class ColoredPath(
    var path: Path,
    var paint: Paint,
    var type: DrawingTool,
    var originalStrokeWidth: Float,
    var zoomScaleWhenDrawn: Float
) : Serializable {
    /**
     * Only the paint's color and stroke width are saved. readObject must read the fields in
     * exactly this order.
     */
    private fun writeObject(out: ObjectOutputStream) {
        out.writeObject(SerializablePath(path))
        out.writeInt(paint.color)
        out.writeFloat(paint.strokeWidth)
        out.writeObject(type)
        out.writeFloat(originalStrokeWidth)
        out.writeFloat(zoomScaleWhenDrawn)
    }

    /**
     * A new Paint is built from the saved color and stroke width. Any other paint settings are not
     * restored.
     */
    private fun readObject(oin: ObjectInputStream) {
        val serPath = oin.readObject() as SerializablePath
        path = serPath.getPath()

        paint = Paint()
        paint.color = oin.readInt()
        paint.strokeWidth = oin.readFloat()
        type = oin.readObject() as DrawingTool
        originalStrokeWidth = oin.readFloat()
        zoomScaleWhenDrawn = oin.readFloat()
    }
}
