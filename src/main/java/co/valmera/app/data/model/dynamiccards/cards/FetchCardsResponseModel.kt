package co.valmera.app.data.model.dynamiccards.cards

import co.valmera.app.data.model.base.BaseResponseModel

/** The backend's answer to the home cards call, which the splash saves before login. */
class FetchCardsResponseModel : BaseResponseModel()
