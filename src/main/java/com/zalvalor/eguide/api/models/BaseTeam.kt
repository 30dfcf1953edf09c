package com.zalvalor.eguide.api.models

/**
 * A team as a section refers to it: only its id.
 */
open class BaseTeam(val id: Int)
