/*
 * Payload holding a list of orders and at most one payment record.
 */
package com.brirerex.app.data.model

data class OrdersData(
    val list: List<OrderItem> = emptyList(),
    val order: OrderPayInfo? = null,
)
