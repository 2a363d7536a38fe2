/*
 * Supplies the notification strings for one language, picked by the prefix of a language tag. Each
 * language sets a title, a body, an enable label and seven state messages. Tags that match no
 * listed prefix get English.
 */
package com.belrilin.lansender

data class ReminderWords(
    val title: String,
    val body: String,
    val enable: String,
    val states: List<String>,
) {
    /**
     * Every states list has the same seven states in the same order: on, off, allow in settings,
     * not configured, unsupported, connecting and unavailable. A given position therefore means
     * the same state in every language, and a new language must keep this order.
     */
    companion object {
        /**
         * The match is by plain prefix, checked top to bottom: "zh-Hant" gives Chinese and "ko-KR"
         * gives Korean, while "en-US" or an empty tag fall through to English.
         */
        fun forLanguage(tag: String): ReminderWords = when {
            tag.startsWith("zh") -> ReminderWords(
                "消息通知", "有设备正在等待发送。打开 LanSender，在同一局域网内接收。", "消息通知",
                listOf("通知已开启", "通知已关闭", "请在系统设置中允许通知", "此安装包尚未配置通知服务", "此设备暂不支持后台通知", "正在连接通知服务", "暂时无法连接通知服务"),
            )
            tag.startsWith("ja") -> ReminderWords(
                "メッセージ通知", "送信待ちのデバイスがあります。同じ LAN で LanSender を開いて受信してください。", "メッセージ通知",
                listOf("通知は有効です", "通知は無効です", "システム設定で通知を許可してください", "このビルドでは通知が未設定です", "このデバイスではバックグラウンド通知を利用できません", "通知サービスに接続中", "通知サービスに接続できません"),
            )
            tag.startsWith("ko") -> ReminderWords(
                "메시지 알림", "전송을 기다리는 기기가 있습니다. 같은 LAN에서 LanSender를 열어 받으세요.", "메시지 알림",
                listOf("알림 켜짐", "알림 꺼짐", "시스템 설정에서 알림을 허용하세요", "이 빌드에는 알림이 설정되지 않았습니다", "이 기기는 백그라운드 알림을 지원하지 않습니다", "알림 서비스에 연결 중", "알림 서비스에 연결할 수 없습니다"),
            )
            tag.startsWith("ru") -> ReminderWords(
                "Уведомления о сообщениях", "Устройство ожидает отправки. Откройте LanSender в той же локальной сети.", "Уведомления о сообщениях",
                listOf("Уведомления включены", "Уведомления выключены", "Разрешите уведомления в настройках системы", "В этой сборке уведомления не настроены", "Фоновые уведомления на этом устройстве не поддерживаются", "Подключение к службе уведомлений", "Служба уведомлений недоступна"),
            )
            else -> ReminderWords(
                "Message notifications", "A device is waiting to send. Open LanSender on the same local network to receive.", "Message notifications",
                listOf("Notifications are on", "Notifications are off", "Allow notifications in system settings", "Notifications are not configured in this build", "Background notifications are not supported on this device", "Connecting to notifications", "Notification service unavailable"),
            )
        }
    }
}
