package com.prirebex.auto.model

/**
 * 前端提供APP检查更新的数据
 */
data class WebVersionModel(
    var app_name: String,
    var check_sum: String,
    var entry: String,
    var file_size: Int,
    var place_local_host: String,
    var publish_time: Int,
    var release_note: String,
    var trust_host: String,
    var version_code: Int,
    var version_name: String,
    var zip_file_url: String
)
