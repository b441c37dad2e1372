/*
 * Parses a byte range into a tree of length-prefixed boxes, each recording its type and absolute
 * offsets for header start, body start and end. Only types in CONTAINERS are parsed recursively,
 * and child, children and path look nodes up by type in that tree.
 */
package com.velnevo.video_analysis_tool.utils

import java.nio.ByteBuffer

class Box(val type: Int, val start: Int, val body: Int, val end: Int, val children: List<Box>) {

    fun child(type: Int): Box? = children.firstOrNull { it.type == type }

    fun children(type: Int): List<Box> = children.filter { it.type == type }

    /**
     * Each step follows the first matching child. The result is null as soon as a step has no
     * match, and this box when no types are given.
     */
    fun path(vararg types: Int): Box? {
        var box: Box? = this

        for (type in types) {
            box = box?.child(type)
        }

        return box
    }

    companion object {
        private val CONTAINERS = setOf(MOOV, TRAK, MDIA, MINF, STBL, EDTS, DINF)

        private const val MAX_DEPTH = 16

        fun parse(b: ByteArray, from: Int, to: Int, depth: Int = 0): List<Box> {
            require(depth <= MAX_DEPTH) { "boxes nested too deep" }

            val boxes = ArrayList<Box>()
            var pos = from

            // If fewer than 8 bytes remain at the end, they are left unparsed rather than
            // rejected.
            while (pos + 8 <= to) {
                val size4 = u32(b, pos)
                val type = ByteBuffer.wrap(b, pos + 4, 4).int

                val size: Long
                val header: Int

                // A size of 1 means a 64-bit size follows; 0 means the box runs to the end.
                if (size4 == 1L) {
                    size = ByteBuffer.wrap(b, pos + 8, 8).long
                    header = 16
                } else if (size4 == 0L) {
                    size = (to - pos).toLong()
                    header = 8
                } else {
                    size = size4
                    header = 8
                }

                // A box shorter than its header, or one running past to, throws
                // IllegalArgumentException. Because to is an Int, this check also keeps end within
                // Int range for toInt.
                require(size >= header && pos + size <= to) { "malformed box at $pos" }

                val end = (pos + size).toInt()
                val children = if (type in CONTAINERS) parse(b, pos + header, end, depth + 1) else emptyList()
                boxes += Box(type, pos, pos + header, end, children)
                pos = end
            }

            return boxes
        }
    }
}
