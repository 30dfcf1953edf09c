package com.zalvalor.eguide.api.models

/**
 * Class representing a team to which a section belongs to.
 */
class Team(val name: String, id: Int): BaseTeam(id)
