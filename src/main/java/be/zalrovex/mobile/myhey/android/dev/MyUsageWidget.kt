package be.zalrovex.mobile.myhey.android.dev

import android.util.Log
import java.math.RoundingMode
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the SMS circle from one balance entry. getBoolean, getJSONObject and getInt throw
 * JSONException when a key is missing or has the wrong type.
 */
fun getSMSPresentation(json: JSONObject, labels: LabelsData ): CircleData {
    val mUnlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    val sms = json.getJSONObject("ConsumedAmount").getInt("Amount")

    result.titleText = labels.smsLabel.toString()
    // Unlimited plans get a fixed scale of 100 with progress 0, so the bar stays empty whatever
    // was consumed.
    if (mUnlimited) {
        result.consumText = sms.toString() + " " + labels.smsUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel.toString()
    } else {
        // AmountOfForfeit is read only in this branch, so unlimited entries may omit it.
        val smsTotal = json.getJSONObject("AmountOfForfeit").getInt("Amount")

        result.consumText = sms.toString() + " " + labels.smsUnit
        result.maxValue = smsTotal
        // minValue carries the consumed amount; it becomes the bar progress, and maxValue becomes
        // the bar maximum.
        result.minValue = sms
        result.totalText = smsTotal.toString() + " " + labels.smsUnit
    }
    Log.d("widget", "result: $result" )

    return result
}

fun getSMSPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()


    result.titleText = labels.smsLabel.toString()
    result.consumText = "0 " + labels.smsUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = "0 " + labels.smsUnit
    Log.d("widget", "result: $result" )

    return result
}

/**
 * Same shape as the SMS circle, but shown amounts are divided by 1024. The bar keeps the raw
 * values, so the fill ratio is unchanged.
 */
fun getDataPresentation(json: JSONObject, labels: LabelsData): CircleData {
    val mUnlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    val data = json.getJSONObject("ConsumedAmount").getInt("Amount")

    result.titleText = labels.dataUnit + " " + labels.dataLabel
    if (mUnlimited) {
        result.consumText = data.toString() + " " + labels.dataUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel.toString()
    } else {
        val smsTotal = json.getJSONObject("AmountOfForfeit").getInt("Amount")
        val formater = DecimalFormat("#.##")
        // CEILING with "#.##" rounds up to two decimals and drops trailing zeros: 1500/1024 =
        // 1.4648... shows as "1.47", and 2048 shows as "2".
        formater.roundingMode = RoundingMode.CEILING

        val totalData = formater.format(smsTotal / 1024.0)
        val actualData = formater.format(data / 1024.0)

        result.consumText = actualData  + " " + labels.dataUnit
        result.maxValue = smsTotal
        result.minValue = data
        result.totalText = totalData.toString() + " " + labels.dataUnit
    }

    return result
}

fun getDataPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()


    result.titleText = labels.dataUnit + " " + labels.dataLabel
    val formater = DecimalFormat("#.##")
    formater.roundingMode = RoundingMode.CEILING

    // Integer division, so both format as "0".
    val totalData = formater.format(0 /1024)
    val actualData = formater.format(0 /1024)

    result.consumText = actualData  + " " + labels.dataUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = totalData.toString() + " " + labels.dataUnit

    return result
}

fun getCallPresentation(json: JSONObject, labels: LabelsData): CircleData {
    val mUnlimited = json.getBoolean("Unlimited")
    val result = CircleData()
    // Total in whole minutes. A year counts 525600 (365 days), a month 43800, a day 1440 and an
    // hour 60. Seconds are multiplied by about 1/60 and rounded, so 1 h 30 s gives 60 +
    // round(0.500001) = 61. Math.round returns Long, hence toInt.
    val call = (
            json.getJSONObject("ConsumedAmount").getInt("Months") * 43800
                    + json.getJSONObject("ConsumedAmount").getInt("Days") * 1440
                    + json.getJSONObject("ConsumedAmount").getInt("Minutes")
                    + json.getJSONObject("ConsumedAmount").getInt("Hours") * 60
                    + Math.round(json.getJSONObject("ConsumedAmount").getInt("Seconds") * 0.0166667).toInt()
                    + json.getJSONObject("ConsumedAmount").getInt("Years") * 525600
            )

    result.titleText = labels.callLabel.toString()
    if (mUnlimited) {
        result.consumText = call.toString() + " " + labels.callsUnit
        result.maxValue = 100
        result.minValue = 0
        result.totalText = labels.unlimitedLabel.toString()
    } else {
        val callTotal = (json.getJSONObject("AmountOfForfeit").getInt("Months") * 43800
                + json.getJSONObject("AmountOfForfeit").getInt("Days") * 1440
                + json.getJSONObject("AmountOfForfeit").getInt("Minutes")
                + json.getJSONObject("AmountOfForfeit").getInt("Hours") * 60
                + Math.round(json.getJSONObject("AmountOfForfeit").getInt("Seconds") * 0.0166667).toInt()
                + json.getJSONObject("AmountOfForfeit").getInt("Years") * 525600
                )

        result.consumText = call.toString() + " " + labels.callsUnit
        result.maxValue = callTotal
        result.minValue = call
        result.totalText = callTotal.toString() + " " + labels.callsUnit
    }

    return result
}

fun getCallPresentationDefault(labels: LabelsData): CircleData {
    val result = CircleData()

    result.titleText = labels.callLabel.toString()
    result.consumText = "0" + " " + labels.callsUnit
    result.maxValue = 0
    result.minValue = 0
    result.totalText = "0" + " " + labels.callsUnit

    return result
}

/**
 * Maps CMS label entries by key. Unknown keys are ignored, a repeated key keeps the last value,
 * and keys match case-sensitively ("Unlimited-label" starts upper case). Fields whose key never
 * appears keep their LabelsData defaults.
 */
fun getCmsText(json: JSONArray): LabelsData {
    var label = LabelsData()
    for (i in 0 until json.length()){
        val idx = json.getJSONObject(i)
        // The calls unit is always "min", whatever value the entry holds, which matches the minute
        // totals from getCallPresentation.
        when (idx.getString("key")){
            "used-calls-label" -> label.callLabel = idx.getString("value")
            "calls-measure-unit" -> label.callsUnit = "min"
            "unlimited-calls-label" -> label.unlimitedCalls = idx.getString("value")
            "used-data-label" -> label.dataLabel = idx.getString("value")
            "data-measure-unit" -> label.dataUnit = idx.getString("value")
            "used-sms-label" -> label.smsLabel = idx.getString("value")
            "sms-measure-unit" -> label.smsUnit = idx.getString("value")
            "unlimited-sms-label" -> label.unlimitedSms = idx.getString("value")
            "Unlimited-label" -> label.unlimitedLabel = idx.getString("value")
        }
    }
    Log.e("widget", "label: $label" )
    return label

}
