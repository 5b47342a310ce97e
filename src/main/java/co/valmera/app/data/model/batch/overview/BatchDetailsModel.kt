package co.valmera.app.data.model.batch.overview

/** A batch's overview, as the batch details screen reads it. */
class BatchDetailsModel {
    /** The live-class card that a batch or an upcoming class shows. */
    class LiveCard
}
