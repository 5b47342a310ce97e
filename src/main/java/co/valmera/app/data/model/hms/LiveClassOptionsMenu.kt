/*
 * Pairs an options-menu label with two integers, menuIcon and onClickMenuOption.
 */
package co.valmera.app.data.model.hms

data class LiveClassOptionsMenu(
    val optionMenu:String,
    val menuIcon:Int,
    val onClickMenuOption:Int
)
