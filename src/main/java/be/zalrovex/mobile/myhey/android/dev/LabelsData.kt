/*
 * Carries unit, unlimited and section label strings from cms to updateAppWidget, and every field
 * defaults to an empty string.
 */
package be.zalrovex.mobile.myhey.android.dev

data class LabelsData(
    var smsUnit: String ="",
    var dataUnit: String ="",
    var callsUnit: String ="",
    var unlimitedCalls: String ="",
    var unlimitedSms: String ="",
    var unlimitedLabel: String ="",

    var dataLabel: String ="",
    var callLabel: String ="",
    var smsLabel: String =""
)
