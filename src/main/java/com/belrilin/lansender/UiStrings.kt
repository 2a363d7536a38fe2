/*
 * Holds the interface text for five languages as ordered lists of lines and hands out one list per
 * requested language tag, paired with a Locale built from the same catalog key. A caller gets an
 * instance through forLanguage, which maps a tag or the system locale to a catalog key, then reads
 * single strings by indexing with a UiText enum value. The lookup goes by position only: the enum
 * ordinal picks the line at the same position in the chosen catalog. So in every catalog, the
 * order of lines must follow the order in which the enum declares its entries. The line count of
 * each catalog is checked when the companion object is initialized, which happens before any
 * instance can be built.
 */
package com.belrilin.lansender

import java.util.Locale

/**
 * Instances never change after construction and are created only through forLanguage, because the
 * constructor is private. So values is always one of the count-checked catalogs. The locale is the
 * Locale of that catalog's key, not the full system locale. For example, a system locale of German
 * falls back to the English catalog, and locale is then plain "en", not a German locale.
 */
class UiStrings private constructor(private val values: List<String>, val locale: Locale) {
    operator fun get(key: UiText): String = values[key.ordinal]

    /**
     * Kotlin stores these companion members as static state of UiStrings, and it initializes them
     * in source order the first time the class is used. A catalog whose line count fails the check
     * in lines therefore throws during that initialization. In that case no language can be loaded
     * at all, not just the faulty one.
     */
    companion object {
        /**
         * Pairs of a selectable tag and its label, where each language label is written in that
         * language itself. Every tag here leads to a matching catalog in forLanguage: "system"
         * resolves through the default locale, "zh-CN" matches the "zh" prefix, and "en" falls to
         * the default branch. A tag added here without a matching prefix branch would quietly show
         * English.
         */
        val languageOptions = listOf(
            "system" to "",
            "zh-CN" to "简体中文",
            "en" to "English",
            "ja" to "日本語",
            "ko" to "한국어",
            "ru" to "Русский",
        )

        /**
         * Maps each catalog key to its lines, built eagerly from raw multi-line strings. A line
         * holds only one entry, so no message may contain a line break, and a blank line in the
         * middle would count as an entry and shift every later key. Identical texts at different
         * positions, such as the two "Cancelled" lines in English, stay separate entries because
         * lookup is positional. The keys must include every value that the when block in
         * forLanguage can produce, since that method reads the map with getValue.
         */
        private val catalogs = mapOf(
            "en" to lines("""
                Devices
                Chats
                Settings
                Nearby devices
                Conversations
                Open LanSender on another device on the same local network.
                No nearby devices yet
                Connect both devices to the same Wi-Fi or wired network and keep LanSender open. Devices will appear automatically.
                No conversations yet
                Choose a nearby device to start chatting.
                Choose a device
                Your messages stay in one conversation. Select a nearby device to begin.
                Online
                Offline
                Connected
                Identity needs attention
                Write a message
                Send
                Back
                Device details
                Say hello
                Send a message to start this conversation.
                Sending
                Delivered
                Received
                Not delivered
                Try again
                Local connection paused
                Connecting to your network…
                Looking for nearby devices
                Local network access needed
                Could not connect to the local network
                Allow local network access to find nearby devices and exchange messages directly. No account is needed.
                Allow local network
                Open system settings
                Keep LanSender open to receive messages. Active file transfers can continue with a notification; ongoing background messaging is not guaranteed after they finish.
                This device’s identity has changed
                Sending is paused. Check the other device’s identity through a trusted channel before continuing.
                Could not reach this device. Check that both apps are open and on the same local network.
                The message was not sent. Your draft is still here; check the connection and try again.
                This message is too large. Shorten it and try again.
                Could not verify the connection. Check the other device before trying again.
                Device name
                This is the name other devices on your network will see.
                Save
                Cancel
                Done
                Language
                Follow system
                Theme
                Light
                Dark
                Appearance
                Local communication
                About LanSender
                Development preview
                This build is for testing. Local communication and attachment transfers are still being validated.
                Free to use
                Messages travel directly over an encrypted connection, without a LanSender cloud relay.
                Network address
                Platform
                Safety code
                Optional: compare this code with the other device through a trusted channel.
                A safety code is available after a secure connection is established.
                Clear conversation
                Clear this conversation?
                Delete this conversation’s messages from this device and cancel its pending messages? Received files and content on the other device will remain.
                Clear
                Enter a device name.
                No account required
                Local network
                You
                Unknown device
                Current language
                Privacy policy
                Terms of use
                Contact support
                Start a conversation
                No app is available to open this link
                Attach
                Photos
                Files
                Folder
                Remove attachment
                Preparing attachments…
                Cancel preparation
                Receive
                Decline
                Cancel transfer
                Open
                Receiving
                Sending files
                Completed
                Declined
                Cancelled
                Transfer failed
                Waiting for the recipient
                An attachment name cannot be used on all supported systems. Rename it and select it again.
                These attachments exceed the available space or supported size, path or item limits. Choose fewer items or free some space.
                Could not read the selected content. Select it again and check its availability.
                A selected file changed while being prepared. Select it again.
                No app could open this file.
                Image preview
                View all files
                Files are saved in LanSender. Open an individual file using another app.
                The system file picker is not available on this device.
                Incoming files
                Save files
                Saving files…
                Saved to your selected folder
                Saving did not finish. Check the selected folder; an incomplete copy may remain.
                Saving was cancelled.
                LanSender file transfer
                Transferring files with a nearby device
                Stop transfers
                File transfers
                Block this device
                Unblock this device
                Blocked
                Stop messages and transfers from this device? Your conversation remains on this device.
                Allow this device to connect again? Its identity will still be checked.
                Accept changed identity
                The identity key has changed. Confirm with the device owner before continuing. Accepting it replaces the remembered key for this device.
                Load earlier messages
                Show latest messages
                Could not save local history. Your draft is still here. Check available storage and try again.
                Open-source licenses
                Version
                Reset device list
                Clear previously discovered devices and find devices that are online now.
                Clear the device list and search again? Chats, files, drafts, trusted devices and blocked devices are kept. Active transfers continue. Online devices will reappear as they are discovered.
                Waiting for connection
                Delivery unconfirmed
                Cancelled
                Cancel pending message
            """),
            "zh-CN" to lines("""
                设备
                对话
                设置
                附近的设备
                我的对话
                在同一局域网的另一台设备上打开 LanSender。
                还没有发现附近设备
                让两台设备连接同一 Wi-Fi 或有线网络，并保持 LanSender 打开。设备会自动出现。
                还没有对话
                选择附近的设备，开始聊天。
                选择一台设备
                消息都在同一个对话里。选择附近的设备开始吧。
                在线
                离线
                已连接
                需要核查设备身份
                写消息
                发送
                返回
                设备详情
                打个招呼吧
                发送一条消息，开始这段对话。
                发送中
                已送达
                已收到
                未送达
                重试
                局域网连接已暂停
                正在连接网络…
                正在发现附近设备
                需要局域网访问权限
                无法连接局域网
                允许访问局域网，以发现附近设备并直接交换消息。无需注册账号。
                允许访问局域网
                打开系统设置
                接收消息时请保持 LanSender 打开。进行中的文件传输可通过通知在后台继续；传输结束后不保证持续接收后台消息。
                这台设备的身份发生变化
                已暂停发送。请通过可信渠道核对对方设备身份后再继续。
                无法连接这台设备。请检查双方应用已打开，并连接同一局域网。
                消息未发出，草稿仍保留。请检查连接后重试。
                消息太长，请缩短后重试。
                无法验证连接。请核查对方设备后重试。
                设备名称
                局域网里的其他设备会看到这个名称。
                保存
                取消
                完成
                语言
                跟随系统
                主题
                亮色
                暗色
                外观
                局域网通信
                关于 LanSender
                开发预览版
                此构建用于测试。局域网通信与附件传输仍在验收中。
                免费使用
                消息通过加密连接直接传到对方设备，不经过 LanSender 云端中转。
                网络地址
                平台
                安全码
                可选：通过可信渠道与对方核对这组安全码。
                建立安全连接后即可查看安全码。
                清空对话
                清空这段对话？
                删除本机上的聊天记录，并取消这段会话中尚未发出的消息？已接收的文件和对方设备上的内容不会删除。
                清空
                请填写设备名称。
                无需注册账号
                局域网
                你
                未知设备
                当前语言
                隐私政策
                用户协议
                联系支持
                开始对话
                没有可打开此链接的应用
                添加附件
                照片
                文件
                文件夹
                移除附件
                正在准备附件…
                取消准备
                接收
                拒绝
                取消传输
                打开
                正在接收
                正在发送文件
                已完成
                已拒绝
                已取消
                传输失败
                等待对方接收
                附件名称无法在所有支持的系统上使用。请重命名后重新选择。
                附件超出可用空间或大小、路径、数量限制。请减少选择或释放空间。
                无法读取所选内容。请重新选择并检查文件是否可用。
                准备时所选文件发生变化，请重新选择。
                没有可打开此文件的应用。
                图片预览
                查看全部文件
                文件已保存在 LanSender 中，可通过其他应用打开单个文件。
                此设备上没有可用的系统文件选择器。
                收到文件
                保存文件
                正在保存文件…
                已保存到你选择的文件夹
                保存未完成。请检查目标文件夹，可能留有未完成的副本。
                已取消保存。
                LanSender 文件传输
                正在与附近设备传输文件
                停止传输
                文件传输
                屏蔽此设备
                解除屏蔽
                已屏蔽
                停止与此设备收发消息和文件？已有对话会保留在本机。
                允许此设备重新连接？连接时仍会检查设备身份。
                接受新的设备身份
                此设备的身份密钥已变更。请先与设备使用者确认，再继续。接受后将替换本机记住的该设备密钥。
                加载更早的消息
                查看最新消息
                本机历史保存失败。未发送的草稿仍在，请检查剩余存储空间后重试。
                开源许可
                版本
                重置设备列表
                清理以前发现的设备，重新查找当前在线的设备。
                清空设备列表并重新查找？聊天记录、文件、草稿、信任和屏蔽设置都会保留，正在进行的传输不受影响。当前在线设备会在发现后重新出现。
                等待连接
                尚未确认送达
                已取消
                取消待发
            """),
            "ja" to lines("""
                端末
                会話
                設定
                近くの端末
                会話
                同じ LAN の別の端末でも LanSender を開いてください。
                近くの端末はまだありません
                両方の端末を同じ Wi-Fi または有線ネットワークに接続し、LanSender を開いたままにしてください。端末は自動で表示されます。
                会話はまだありません
                近くの端末を選んでチャットを始めましょう。
                端末を選択
                メッセージは同じ会話にまとまります。近くの端末を選んで始めましょう。
                オンライン
                オフライン
                接続済み
                端末の識別情報を要確認
                メッセージを書く
                送信
                戻る
                端末の詳細
                あいさつしてみましょう
                メッセージを送って会話を始めましょう。
                送信中
                配信済み
                受信済み
                未配信
                再試行
                LAN 接続は一時停止中
                ネットワークに接続中…
                近くの端末を検索中
                LAN へのアクセスが必要です
                LAN に接続できませんでした
                近くの端末を見つけて直接メッセージをやり取りするため、LAN へのアクセスを許可してください。登録は不要です。
                LAN へのアクセスを許可
                システム設定を開く
                メッセージの受信中は LanSender を開いておいてください。進行中のファイル転送は通知とともに継続できますが、終了後のバックグラウンド受信は保証されません。
                この端末の識別情報が変わりました
                送信を停止しました。続行する前に、信頼できる方法で相手の端末を確認してください。
                この端末に接続できません。両方のアプリが開いていて、同じ LAN に接続されているか確認してください。
                送信できませんでした。下書きは残っています。接続を確認して再試行してください。
                メッセージが長すぎます。短くして再試行してください。
                接続を検証できませんでした。相手の端末を確認して再試行してください。
                端末名
                この名前が同じ LAN のほかの端末に表示されます。
                保存
                キャンセル
                完了
                言語
                システムに合わせる
                テーマ
                ライト
                ダーク
                外観
                LAN 通信
                LanSender について
                開発プレビュー
                このビルドはテスト用です。LAN 通信と添付の転送は検証中です。
                無料で利用できます
                メッセージは暗号化した接続で直接送信され、LanSender のクラウドを経由しません。
                ネットワークアドレス
                プラットフォーム
                セキュリティコード
                任意：信頼できる方法で相手のコードと照合できます。
                安全な接続を確立するとコードを表示できます。
                会話を消去
                この会話を消去しますか？
                この端末の会話履歴を削除し、送信待ちのメッセージをキャンセルしますか？受信済みファイルと相手の端末の内容は残ります。
                消去
                端末名を入力してください。
                アカウント登録は不要
                ローカルネットワーク
                自分
                不明な端末
                現在の言語
                プライバシーポリシー
                利用規約
                サポートに連絡
                会話を始める
                このリンクを開くアプリがありません
                添付
                写真
                ファイル
                フォルダー
                添付を外す
                添付を準備中…
                準備をキャンセル
                受信
                拒否
                転送をキャンセル
                開く
                受信中
                ファイルを送信中
                完了
                拒否されました
                キャンセル済み
                転送に失敗しました
                相手の受信待ち
                対応するすべての OS では使えない添付名があります。名前を変更して選び直してください。
                空き容量またはサイズ、パス、件数の上限を超えています。選択を減らすか空き容量を増やしてください。
                選択した内容を読み取れません。利用できることを確認して選び直してください。
                準備中にファイルが変更されました。選び直してください。
                このファイルを開くアプリがありません。
                画像のプレビュー
                すべてのファイルを見る
                ファイルは LanSender に保存されています。個々のファイルを別のアプリで開けます。
                この端末ではシステムのファイル選択画面を利用できません。
                ファイルが届きました
                ファイルを保存
                ファイルを保存中…
                選択したフォルダーに保存しました
                保存が完了しませんでした。保存先に未完成のコピーが残っている場合があります。
                保存をキャンセルしました。
                LanSender のファイル転送
                近くの端末とファイルを転送中
                転送を停止
                ファイル転送
                このデバイスをブロック
                ブロックを解除
                ブロック中
                このデバイスとのメッセージとファイルの送受信を停止しますか？会話はこのデバイスに残ります。
                このデバイスの再接続を許可しますか？接続時には引き続き本人確認を行います。
                変更された識別情報を承認
                デバイスの識別キーが変更されました。使用者に確認してから続行してください。承認すると記録済みのキーが置き換わります。
                以前のメッセージを読み込む
                最新のメッセージを表示
                端末の履歴を保存できませんでした。未送信の下書きは残っています。空き容量を確認して再試行してください。
                オープンソースライセンス
                バージョン
                デバイス一覧をリセット
                以前に検出したデバイスを一覧から消し、現在オンラインのデバイスを探します。
                デバイス一覧をリセットして再検索しますか？チャット、ファイル、下書き、信頼とブロックの設定は保持され、進行中の転送も継続します。オンラインのデバイスは検出後に再び表示されます。
                接続待ち
                配信未確認
                キャンセル済み
                送信待ちをキャンセル
            """),
            "ko" to lines("""
                기기
                대화
                설정
                주변 기기
                내 대화
                같은 LAN의 다른 기기에서도 LanSender를 열어 주세요.
                주변 기기가 아직 없습니다
                두 기기를 같은 Wi-Fi 또는 유선 네트워크에 연결하고 LanSender를 열어 두세요. 기기가 자동으로 나타납니다.
                아직 대화가 없습니다
                주변 기기를 선택해 대화를 시작하세요.
                기기 선택
                메시지는 같은 대화에 모입니다. 주변 기기를 선택해 시작하세요.
                온라인
                오프라인
                연결됨
                기기 신원 확인 필요
                메시지 작성
                보내기
                뒤로
                기기 정보
                인사해 보세요
                메시지를 보내 대화를 시작하세요.
                보내는 중
                전달됨
                수신됨
                전달되지 않음
                다시 시도
                LAN 연결 일시 중지
                네트워크에 연결 중…
                주변 기기 찾는 중
                LAN 접근 권한 필요
                LAN에 연결할 수 없습니다
                주변 기기를 찾고 메시지를 직접 주고받으려면 LAN 접근을 허용해 주세요. 가입할 필요가 없습니다.
                LAN 접근 허용
                시스템 설정 열기
                메시지를 받으려면 LanSender를 열어 두세요. 진행 중인 파일 전송은 알림과 함께 백그라운드에서 계속될 수 있지만, 완료 후 지속적인 백그라운드 메시지 수신은 보장되지 않습니다.
                이 기기의 신원이 변경되었습니다
                전송이 중지되었습니다. 계속하기 전에 신뢰할 수 있는 경로로 상대 기기를 확인하세요.
                이 기기에 연결할 수 없습니다. 양쪽 앱이 열려 있고 같은 LAN에 연결되어 있는지 확인하세요.
                메시지를 보내지 못했습니다. 초안은 남아 있습니다. 연결을 확인하고 다시 시도하세요.
                메시지가 너무 깁니다. 줄인 뒤 다시 시도하세요.
                연결을 검증할 수 없습니다. 상대 기기를 확인한 뒤 다시 시도하세요.
                기기 이름
                같은 네트워크의 다른 기기에 표시되는 이름입니다.
                저장
                취소
                완료
                언어
                시스템 설정 따르기
                테마
                밝게
                어둡게
                화면 표시
                LAN 통신
                LanSender 정보
                개발 미리보기
                이 빌드는 테스트용입니다. LAN 통신과 첨부 파일 전송을 검증하고 있습니다.
                무료 사용
                메시지는 암호화된 연결로 직접 전송되며 LanSender 클라우드를 거치지 않습니다.
                네트워크 주소
                플랫폼
                보안 코드
                선택 사항: 신뢰할 수 있는 경로로 상대 기기의 코드와 비교할 수 있습니다.
                보안 연결이 설정되면 코드를 볼 수 있습니다.
                대화 지우기
                이 대화를 지울까요?
                이 기기의 대화 기록을 삭제하고 대기 중인 메시지를 취소할까요? 받은 파일과 상대방 기기의 내용은 유지됩니다.
                지우기
                기기 이름을 입력하세요.
                계정 가입 불필요
                로컬 네트워크
                나
                알 수 없는 기기
                현재 언어
                개인정보 처리방침
                이용약관
                지원팀에 문의
                대화 시작
                이 링크를 열 수 있는 앱이 없습니다
                첨부
                사진
                파일
                폴더
                첨부 제거
                첨부 파일 준비 중…
                준비 취소
                받기
                거절
                전송 취소
                열기
                받는 중
                파일 보내는 중
                완료
                거절됨
                취소됨
                전송 실패
                상대방 수신 대기 중
                일부 운영체제에서 사용할 수 없는 첨부 이름이 있습니다. 이름을 바꾼 후 다시 선택하세요.
                사용 가능한 공간 또는 크기, 경로, 항목 수 제한을 초과했습니다. 항목을 줄이거나 공간을 확보하세요.
                선택한 내용을 읽을 수 없습니다. 파일이 사용 가능한지 확인하고 다시 선택하세요.
                준비 중 파일이 변경되었습니다. 다시 선택하세요.
                이 파일을 열 수 있는 앱이 없습니다.
                이미지 미리보기
                모든 파일 보기
                파일은 LanSender에 저장됩니다. 개별 파일을 다른 앱으로 열 수 있습니다.
                이 기기에서 시스템 파일 선택기를 사용할 수 없습니다.
                파일 도착
                파일 저장
                파일 저장 중…
                선택한 폴더에 저장했습니다
                저장이 완료되지 않았습니다. 대상 폴더에 불완전한 사본이 남아 있을 수 있습니다.
                저장을 취소했습니다.
                LanSender 파일 전송
                주변 기기와 파일을 전송하고 있습니다
                전송 중지
                파일 전송
                이 기기 차단
                차단 해제
                차단됨
                이 기기와 메시지 및 파일 송수신을 중지할까요? 기존 대화는 이 기기에 남습니다.
                이 기기의 재연결을 허용할까요? 연결 시 기기 신원은 계속 확인합니다.
                변경된 기기 신원 수락
                기기의 신원 키가 변경되었습니다. 기기 사용자에게 확인한 뒤 계속하세요. 수락하면 기억된 기기 키가 교체됩니다.
                이전 메시지 불러오기
                최신 메시지 보기
                기기에 기록을 저장하지 못했습니다. 보내지 않은 초안은 유지됩니다. 저장 공간을 확인하고 다시 시도하세요.
                오픈소스 라이선스
                버전
                기기 목록 초기화
                이전에 발견한 기기를 목록에서 지우고 현재 온라인인 기기를 다시 찾습니다.
                기기 목록을 비우고 다시 검색할까요? 대화, 파일, 초안, 신뢰 및 차단 설정은 유지되며 진행 중인 전송도 계속됩니다. 온라인 기기는 발견되면 다시 표시됩니다.
                연결 대기 중
                전달 확인 안 됨
                취소됨
                대기 메시지 취소
            """),
            "ru" to lines("""
                Устройства
                Чаты
                Настройки
                Устройства рядом
                Разговоры
                Откройте LanSender на другом устройстве в той же локальной сети.
                Устройств рядом пока нет
                Подключите оба устройства к одной сети Wi-Fi или проводной сети и оставьте LanSender открытым. Устройства появятся автоматически.
                Разговоров пока нет
                Выберите устройство рядом и начните общение.
                Выберите устройство
                Сообщения остаются в одном разговоре. Для начала выберите устройство рядом.
                В сети
                Не в сети
                Подключено
                Нужно проверить устройство
                Напишите сообщение
                Отправить
                Назад
                Сведения об устройстве
                Поздоровайтесь
                Отправьте сообщение, чтобы начать разговор.
                Отправляется
                Доставлено
                Получено
                Не доставлено
                Повторить
                Локальное соединение приостановлено
                Подключение к сети…
                Поиск устройств рядом
                Нужен доступ к локальной сети
                Не удалось подключиться к локальной сети
                Разрешите доступ к локальной сети для поиска устройств рядом и прямого обмена сообщениями. Аккаунт не нужен.
                Разрешить локальную сеть
                Открыть настройки системы
                Для получения сообщений оставляйте LanSender открытым. Активная передача файлов может продолжаться с уведомлением; после её завершения постоянный приём сообщений в фоне не гарантируется.
                Идентификатор этого устройства изменился
                Отправка приостановлена. Перед продолжением проверьте другое устройство по доверенному каналу.
                Не удалось связаться с устройством. Проверьте, открыты ли оба приложения и подключены ли они к одной локальной сети.
                Сообщение не отправлено. Черновик сохранён. Проверьте соединение и повторите попытку.
                Сообщение слишком большое. Сократите его и повторите попытку.
                Не удалось проверить соединение. Проверьте другое устройство и повторите попытку.
                Имя устройства
                Это имя увидят другие устройства в вашей сети.
                Сохранить
                Отмена
                Готово
                Язык
                Как в системе
                Тема
                Светлая
                Тёмная
                Внешний вид
                Локальная связь
                О LanSender
                Предварительная сборка
                Эта сборка предназначена для тестирования. Локальная связь и передача вложений ещё проверяются.
                Бесплатно
                Сообщения передаются напрямую по зашифрованному соединению, без облачного сервера LanSender.
                Адрес в сети
                Платформа
                Код безопасности
                По желанию: сравните код с другим устройством по доверенному каналу.
                Код появится после установления защищённого соединения.
                Очистить разговор
                Очистить этот разговор?
                Удалить историю на этом устройстве и отменить ожидающие сообщения? Полученные файлы и данные на другом устройстве останутся.
                Очистить
                Введите имя устройства.
                Без регистрации
                Локальная сеть
                Вы
                Неизвестное устройство
                Текущий язык
                Политика конфиденциальности
                Условия использования
                Связаться с поддержкой
                Начать разговор
                Нет приложения для открытия этой ссылки
                Прикрепить
                Фото
                Файлы
                Папка
                Убрать вложение
                Подготовка вложений…
                Отменить подготовку
                Принять
                Отклонить
                Отменить передачу
                Открыть
                Приём
                Отправка файлов
                Завершено
                Отклонено
                Отменено
                Ошибка передачи
                Ожидание получателя
                Имя вложения нельзя использовать во всех поддерживаемых системах. Переименуйте его и выберите снова.
                Превышен доступный объём или лимит размера, длины пути либо числа элементов. Выберите меньше файлов или освободите место.
                Не удалось прочитать выбранное содержимое. Проверьте доступность и выберите его снова.
                Файл изменился во время подготовки. Выберите его снова.
                Нет приложения для открытия этого файла.
                Просмотр изображения
                Все файлы
                Файлы сохранены в LanSender. Отдельный файл можно открыть в другом приложении.
                Системный выбор файлов недоступен на этом устройстве.
                Входящие файлы
                Сохранить файлы
                Сохранение файлов…
                Сохранено в выбранную папку
                Сохранение не завершено. Проверьте выбранную папку: в ней может остаться неполная копия.
                Сохранение отменено.
                Передача файлов LanSender
                Передача файлов с устройством рядом
                Остановить передачу
                Передача файлов
                Заблокировать устройство
                Разблокировать устройство
                Заблокировано
                Остановить сообщения и передачи с этого устройства? Разговор останется на вашем устройстве.
                Разрешить повторное подключение? Идентификатор устройства по-прежнему будет проверяться.
                Принять новый ключ устройства
                Ключ устройства изменился. Сначала свяжитесь с его владельцем. Подтверждение заменит ранее сохранённый ключ этого устройства.
                Загрузить предыдущие сообщения
                Показать последние сообщения
                Не удалось сохранить историю на устройстве. Неотправленный черновик сохранён. Проверьте свободное место и повторите попытку.
                Лицензии открытого ПО
                Версия
                Сбросить список устройств
                Очистить список ранее найденных устройств и найти те, которые сейчас в сети.
                Очистить список устройств и повторить поиск? Переписка, файлы, черновики, доверенные и заблокированные устройства сохранятся. Текущие передачи продолжатся. Устройства в сети появятся снова после обнаружения.
                Ожидание соединения
                Доставка не подтверждена
                Отменено
                Отменить отправку
            """)
        )

        // One line per UiText entry, in declaration order.
        private fun lines(value: String): List<String> = value.trimIndent().lines().also {
            // trimIndent has already dropped the blank first and last lines of the raw string and
            // the shared indentation, so the size counts only the text lines. A mismatch throws
            // IllegalArgumentException with both counts in the message. This happens during
            // companion initialization, so a catalog that is one line short is caught on first use
            // of the class instead of giving wrong strings later.
            require(it.size == UiText.entries.size) {
                "UI catalog has ${it.size} entries; expected ${UiText.entries.size}"
            }
        }

        /**
         * Resolves a tag to one of five catalogs; the result is never null, and an unrecognised or
         * empty tag gives English. For example, "ko" gives the Korean catalog with Locale "ko". An
         * unknown tag such as "fr" gives the English catalog with Locale "en", and "system"
         * follows the device's default language.
         */
        fun forLanguage(tag: String): UiStrings {
            // The default locale's language is a bare lowercase language code, such as "ja" for a
            // Japanese locale. The region is left out, so the prefix checks below see the same
            // form for system and explicit tags.
            val language = if (tag == "system") Locale.getDefault().language else tag
            // Matching is by case-sensitive prefix, so any tag starting with "zh" uses the
            // Simplified Chinese catalog, including "zh-TW" and a bare "zh". A tag in uppercase,
            // such as "ZH", matches no branch and falls back to English. The order of the branches
            // doesn't matter, because no two prefixes overlap.
            val key = when {
                // The key is normalised to the full "zh-CN" form here because that is the map key
                // and also what builds the Locale below. The other languages use two-letter keys.
                language.startsWith("zh") -> "zh-CN"
                language.startsWith("ja") -> "ja"
                language.startsWith("ko") -> "ko"
                // Worked case: with "system" and a default locale of ru_RU, language is "ru", so
                // this branch returns "ru". The instance gets the Russian lines and Locale "ru".
                language.startsWith("ru") -> "ru"
                else -> "en"
            }
            // getValue can't miss here, because every key the when block can produce is present in
            // catalogs. Locale.forLanguageTag turns "zh-CN" into a locale with both language and
            // region, and the other keys into a language-only locale. The catalog list is passed
            // to the instance as it is, and each instance for the same key shares it.
            return UiStrings(catalogs.getValue(key), Locale.forLanguageTag(key))
        }
    }
}
