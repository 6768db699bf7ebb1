package jp.elradex.yanmaa.data.model

// ディレクトリツリーノード
data class DirectoryNode(
    val item: FileItem,
    val children: List<DirectoryNode> = emptyList(),
    val depth: Int = 0,
    val isExpanded: Boolean = false
)
