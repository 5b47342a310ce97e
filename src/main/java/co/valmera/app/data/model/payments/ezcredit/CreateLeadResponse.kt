package co.valmera.app.data.model.payments.ezcredit

import co.valmera.app.data.model.base.BaseResponseModel

/** The backend's answer to creating a payment lead. */
class CreateLeadResponse : BaseResponseModel()
