/*
 * Holds one usage circle's progress bounds and display texts.
 */
package be.zalrovex.mobile.myhey.android.dev

data class CircleData(
    var maxValue :Int = 100,
    var minValue :Int = 0,
    var titleText:String ="",
    var consumText:String ="",
    var totalText:String =""

)
