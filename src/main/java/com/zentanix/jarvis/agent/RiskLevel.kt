package com.zentanix.jarvis.agent

/** Deterministic risk classification. Decided in code, never by the AI. */
enum class RiskLevel { LOW, MEDIUM, HIGH }
