/*
 * Click handler bound to one conversation. When invoked, it navigates to the chat route built from
 * that conversation's id through Screen.Chat.createRoute.
 */
package com.velnevo.video_analysis_tool.ui.messages

import androidx.navigation.NavController
import com.velnevo.video_analysis_tool.ui.Screen

internal class OpenChatAction(private val navController: NavController, private val item: ConversationItem) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Chat.createRoute(item.id))
    }
}
