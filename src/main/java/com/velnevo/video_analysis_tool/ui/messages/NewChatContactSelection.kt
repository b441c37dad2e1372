/*
 * Zero-argument click handler that passes its fixed contact to the selection callback each time it
 * is invoked.
 */
package com.velnevo.video_analysis_tool.ui.messages

internal class NewChatContactSelection(private val onContactSelected: (NewChatContact) -> Unit, private val contact: NewChatContact) : () -> Unit {
    override fun invoke() {
        onContactSelected(contact)
    }
}
