/*
 * Stores a placed timer label with its text, placement time, position, paint, zoom scale and
 * original text size, plus a flag that defaults to true. Custom writeObject and readObject hooks
 * store the paint as just its color and text size.
 */
package com.velnevo.video_analysis_tool.utils

import android.graphics.Paint
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

data class TimerText(
    var text: String,
    var timePlaced: Long,
    var textX: Float,
    var textY: Float,
    var paint: Paint,
    var zoomScaleWhenDrawn: Float,
    var originalTextSize: Float,
    var connectedToPrimary: Boolean = true
) : Serializable {
    /**
     * writeUTF throws UTFDataFormatException if the encoded text is longer than 65535 bytes. The
     * write order must match readObject.
     */
    private fun writeObject(out: ObjectOutputStream) {        
        out.writeUTF(text)
        out.writeLong(timePlaced)
        out.writeFloat(textX)
        out.writeFloat(textY)
        // 由于Paint不可序列化，我们需要手动处理
        out.writeInt(paint.color)
        out.writeFloat(paint.textSize)
        out.writeFloat(zoomScaleWhenDrawn)
        out.writeFloat(originalTextSize)
        out.writeBoolean(connectedToPrimary)
    }

    /**
     * Fields are read in the same order they were written. The rebuilt Paint gets only its color
     * and text size, and every other setting keeps its default.
     */
    private fun readObject(oin: ObjectInputStream) {
        text = oin.readUTF()
        timePlaced = oin.readLong()
        textX = oin.readFloat()
        textY = oin.readFloat()
        // 重建Paint对象
        paint = Paint().apply {
            color = oin.readInt()
            textSize = oin.readFloat()
        }
        zoomScaleWhenDrawn = oin.readFloat()
        originalTextSize = oin.readFloat()
        connectedToPrimary = oin.readBoolean()
    }
}
