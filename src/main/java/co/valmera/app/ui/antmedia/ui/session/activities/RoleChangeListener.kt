package co.valmera.app.ui.antmedia.ui.session.activities

/** The name the room's peer updates use for ChangeRoleListener. */
typealias RoleChangeListener = ChangeRoleListener
