package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * 가입 관련 요청의 응답 — 상태 문자열과 대상 이메일. 두 필드 모두 없으면 빈 문자열이 된다.
 */
@Serializable
data class RegisterAck(val status: String = "", val email: String = "")
