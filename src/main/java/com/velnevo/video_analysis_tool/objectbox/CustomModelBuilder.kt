/*
 * Subclasses ObjectBox's ModelBuilder with no body, so it inherits all behaviour unchanged.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.ModelBuilder

class CustomModelBuilder : ModelBuilder()
