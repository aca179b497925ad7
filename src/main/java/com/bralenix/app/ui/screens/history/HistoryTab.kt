package com.bralenix.app.ui.screens.history

// Tab selector
enum class HistoryTab { BROWSING, OTHERS }
