package co.valmera.app.ui.common.bottomsheet

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Hears which option of a bottom sheet was tapped. */
interface BottomSheetListener {
    fun onBottomSheetItemSelected(dtoData: MyBottomSheetDTO, type: String?)
}
