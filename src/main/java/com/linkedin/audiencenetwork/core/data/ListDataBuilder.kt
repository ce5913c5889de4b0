package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper object to facilitate building Lists out of JSONArrays
 */
public object ListDataBuilder {

    /**
     * Returns a list of JSONArray items with specified type and accompanying builder
     *
     * @param jsonArray the JSONArray to parse
     * @param dataModelBuilder the builder for the items if using datamodels
     * @return a populated List of the JSONArray items
     */
    public inline fun <reified T> get(
        jsonArray: JSONArray?,
        dataModelBuilder: DataModelBuilder? = null
    ): List<T> {
        // A null array gives an empty list instead of throwing.
        jsonArray ?: return emptyList()
        return mutableListOf<T>().apply {
            for (i in 0 until jsonArray.length()) {
                val jsonValue: Any = jsonArray.get(i)
                // DataModel types need a builder, and every element must be a JSONObject or the
                // cast throws.
                if (DataModel::class.java.isAssignableFrom(T::class.java)) {
                    dataModelBuilder ?: throw JSONException(
                        "${T::class.java.simpleName} is of type 'DataModel' but " +
                            "no 'DataModelBuilder' is provided"
                    )
                    val dataModel = dataModelBuilder.build(jsonValue as JSONObject) as T
                    add(dataModel)
                } else when {
                    // Float targets accept Double or Int elements, for example 3 becomes 3.0f. A
                    // Long element still throws below.
                    jsonValue is Double && (T::class == Float::class) -> {
                        add(jsonValue.toFloat() as T)
                    }
                    jsonValue is Int && (T::class == Float::class) -> {
                        add(jsonValue.toFloat() as T)
                    }
                    // This needs an exact type match, so asking for Long where the element is an
                    // Int throws.
                    jsonValue is T -> {
                        add(jsonValue)
                    }
                    else -> {
                        throw JSONException(
                            "Unsupported type: ${T::class.java.simpleName} for jsonValue: $jsonValue"
                        )
                    }
                }
            }
        }
    }
}
