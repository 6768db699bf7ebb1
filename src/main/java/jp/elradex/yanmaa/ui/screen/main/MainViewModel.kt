/*
 * Backs the main file-browser screen, whose root is either a storage-access-framework directory or
 * a Google Drive folder; Drive folders are addressed through DriveUri values so both kinds share
 * one Uri-based tree. All screen state lives in one MutableStateFlow of MainUiState and is changed
 * only through copy-based updates. The directory tree is an immutable list of DirectoryNode that
 * is loaded one level at a time and rebuilt by recursive helpers after each change. File work
 * (read, write, rename, delete, create, extension checks) goes through the repository inside
 * viewModelScope coroutines; encryption and decryption go through PasswordManager. The open,
 * encrypt and decrypt actions first run an extension check that sets pendingAction and may raise a
 * mismatch dialog, and the UI later clears the action.
 */
package jp.elradex.yanmaa.ui.screen.main

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import jp.elradex.yanmaa.R
import jp.elradex.yanmaa.data.StorageAccessHelper
import jp.elradex.yanmaa.data.drive.DriveUri
import jp.elradex.yanmaa.data.drive.GoogleDriveClient
import jp.elradex.yanmaa.data.model.DirectoryNode
import jp.elradex.yanmaa.data.model.FileItem
import jp.elradex.yanmaa.data.repository.FileRepository
import jp.elradex.yanmaa.data.repository.FileRepositoryProvider
import jp.elradex.yanmaa.data.repository.SettingsRepository
import jp.elradex.yanmaa.data.repository.StorageMode
import jp.elradex.yanmaa.domain.PasswordManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the storage mode, the chosen root for each mode and the Drive root folder name;
     * these are read again on each load and on each root-change check.
     */
    private val settingsRepository = SettingsRepository(application)
    private val storageHelper = StorageAccessHelper(application)

    /**
     * Resolved through FileRepositoryProvider on every access rather than cached, so each call
     * uses the provider state at that moment, including the storageMode and Drive client set in
     * this class.
     */
    internal val fileRepository: FileRepository
        get() = FileRepositoryProvider.getRepository(getApplication())

    /**
     * Internal and mutable so that code in the same module can change state directly; the screen
     * observes only the read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * The tree starts loading as soon as the ViewModel is created, so the first state the screen
     * sees already has isLoading or hasRootDirectory set from the stored settings.
     */
    init {
        loadDirectoryTree()
    }

    /**
     * Resolves the root for the current storage mode and reloads its first level. In three cases
     * (no Drive folder chosen, a failed silent Drive sign-in, or no directory chosen) it returns
     * early with hasRootDirectory false and an empty tree, leaving rootUri as it was. Otherwise it
     * resets navigation to the root at once and fills rootNodes when the coroutine finishes.
     */
    fun loadDirectoryTree() {
        // Sync StorageMode from settings
        val settingsStorageMode = settingsRepository.getStorageMode()
        // Set before fileRepository is read further down, so the repository picked for the listing
        // matches the mode from settings.
        FileRepositoryProvider.storageMode = settingsStorageMode

        // Get root URI based on storage mode
        val (rootUri, rootDisplayPath) = if (settingsStorageMode == StorageMode.GOOGLE_DRIVE) {
            val folderId = settingsRepository.getGoogleDriveRootFolderId()
            if (folderId == null) {
                _uiState.update {
                    it.copy(isLoading = false, rootNodes = emptyList(), hasRootDirectory = false)
                }
                return
            }

            // Ensure GoogleDriveClient is initialized in FileRepositoryProvider
            if (FileRepositoryProvider.googleDriveClient == null) {
                val client = GoogleDriveClient(getApplication())
                val account = client.trySilentSignIn()
                if (account == null) {
                    _uiState.update {
                        it.copy(isLoading = false, rootNodes = emptyList(), hasRootDirectory = false)
                    }
                    return
                }
                client.initializeFromAccount(account)
                FileRepositoryProvider.googleDriveClient = client
            }

            // The folder id becomes a Uri so that the rest of the class can treat Drive and local
            // roots the same; the display name falls back to "Google Drive" when no name was
            // saved.
            val uri = DriveUri.fromFileId(folderId)
            val displayName = settingsRepository.getGoogleDriveRootFolderName() ?: "Google Drive"
            uri to displayName
        } else {
            val safUri = settingsRepository.getRootDirectoryUri()
            if (safUri == null) {
                _uiState.update {
                    it.copy(isLoading = false, rootNodes = emptyList(), hasRootDirectory = false)
                }
                return
            }
            // Local root: the helper turns the stored tree Uri into the text shown as the root
            // path.
            safUri to storageHelper.getDisplayPath(safUri)
        }

        // Set loading state
        // Expanded folders are reset, and the current folder becomes the root. For example, a root
        // shown as "Documents" gives the path "/Documents".
        _uiState.update {
            it.copy(
                isLoading = true,
                rootUri = rootUri,
                hasRootDirectory = true,
                expandedFolders = emptySet(),
                currentParentUri = rootUri,
                currentParentPath = "/$rootDisplayPath"
            )
        }

        // Only the listing runs in the coroutine; state written before this point is already
        // visible, so the screen shows the loading indicator with the new root and path.
        viewModelScope.launch {
            try {
                // Load only root-level files (depth 0), no recursive scan
                val nodes = fileRepository.listDirectoryShallow(rootUri, 0)

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        rootNodes = nodes,
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                // The message joins the exception's simple class name and its message, for example
                // an IOException with message "denied" gives "IOException: denied", and a null
                // message gives "IOException: Failed to load directory". rootNodes keeps its
                // previous value.
                Log.e("MainViewModel", "Failed to load directory", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "${e.javaClass.simpleName}: ${e.message ?: "Failed to load directory"}"
                    )
                }
            }
        }
    }

    /**
     * Refresh only the current directory without reloading the entire tree.
     */
    fun refreshCurrentDirectory() {
        // Falls back to the root when no folder is current; if neither is known, only a full load
        // can recover.
        val currentState = _uiState.value
        val currentDirUri = currentState.currentParentUri ?: currentState.rootUri

        if (currentDirUri == null) {
            loadDirectoryTree()
            return
        }

        // If it's the root, refresh the root
        if (currentDirUri == currentState.rootUri) {
            refreshRootOnly()
            return
        }

        // Set loading state
        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                val parentUriString = currentDirUri.toString()
                // findNodeDepth returns -1 for a folder missing from the tree; coercing to 0 keeps
                // the child depth at least 1. Example: a folder stored at depth 2 has its children
                // listed with depth 3.
                val depth = findNodeDepth(currentState.rootNodes, parentUriString).coerceAtLeast(0) + 1
                val children = fileRepository.listDirectoryShallow(currentDirUri, depth)

                // Within this update, state is the latest value, but the descendant test uses the
                // tree captured before the listing. The new children come back shallow, so
                // grandchildren are dropped, and only the old tree still shows which expanded
                // folders sat under this one. The refreshed folder is not its own descendant, so
                // it stays expanded.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        rootNodes = updateNodeChildren(state.rootNodes, parentUriString, children),
                        // Reloaded subfolders start collapsed
                        expandedFolders = state.expandedFolders
                            .filterNot { isDescendantOf(currentState.rootNodes, it, parentUriString) }
                            .toSet()
                    )
                }
            } catch (e: Exception) {
                // Unlike the full load, this message has no exception class prefix, and the tree
                // is left unchanged.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to refresh directory"
                    )
                }
            }
        }
    }

    /**
     * Lists the root level again and drops every expanded folder, because the new root nodes carry
     * no loaded children. Does nothing when no root is set.
     */
    private fun refreshRootOnly() {
        val rootUri = _uiState.value.rootUri ?: return

        // Set loading
        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                val nodes = fileRepository.listDirectoryShallow(rootUri, 0)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        rootNodes = nodes,
                        expandedFolders = emptySet(), // Root refresh collapses everything
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to refresh directory"
                    )
                }
            }
        }
    }

    /**
     * Depth-first search by the string form of the Uri. It only goes into directories whose
     * children are loaded, so an item under a folder that was never expanded counts as not found.
     */
    private fun findInChildren(children: List<DirectoryNode>, targetUri: String): Boolean {
        for (node in children) {
            if (node.item.uri.toString() == targetUri) return true
            if (node.item.isDirectory && node.children.isNotEmpty()) {
                if (findInChildren(node.children, targetUri)) return true
            }
        }
        return false
    }

    /**
     * Finds the first node whose Uri matches parentUri and answers only from that node's subtree,
     * stopping there even if the target is not below it. Returns false when the parent is not in
     * the loaded tree.
     */
    private fun searchFromParent(
        parentUri: String,
        targetUri: String,
        nodes: List<DirectoryNode>
    ): Boolean {
        for (node in nodes) {
            if (node.item.uri.toString() == parentUri) {
                return findInChildren(node.children, targetUri)
            }
            if (node.item.isDirectory && node.children.isNotEmpty()) {
                if (searchFromParent(parentUri, targetUri, node.children)) return true
            }
        }
        return false
    }

    /**
     * The arguments are passed to searchFromParent in a different order: childUri becomes its
     * target. The test is strict, so a folder is never its own descendant.
     */
    internal fun isDescendantOf(
        nodes: List<DirectoryNode>,
        childUri: String,
        parentUri: String
    ): Boolean {
        return searchFromParent(parentUri, childUri, nodes)
    }

    /**
     * Toggle folder expand/collapse state and update current folder
     */
    fun toggleFolder(folderUri: String, folderName: String) {
        val currentState = _uiState.value
        if (currentState.expandedFolders.contains(folderUri)) {
            // Collapsing the folder
            _uiState.update { state ->
                val (parentUri, parentPath) = findParentFolder(
                    state.rootNodes,
                    folderUri,
                    state.rootUri
                )
                state.copy(
                    expandedFolders = state.expandedFolders - folderUri,
                    currentParentUri = parentUri,
                    currentParentPath = parentPath
                )
            }
        } else {
            // Expanding the folder
            val uri = Uri.parse(folderUri)
            // Built from the tree before expansion. With root "Docs" and folder B under A the path
            // is "/Docs/A/B"; a folder not found in the tree gives just "/Docs".
            val path = buildPathFromNodes(currentState.rootNodes, folderUri, currentState.rootUri)

            // Set expanding state and update current folder immediately
            _uiState.update { state ->
                state.copy(
                    expandedFolders = state.expandedFolders + folderUri,
                    currentParentUri = uri,
                    currentParentPath = path
                )
            }

            // Load subdirectories (shallow)
            viewModelScope.launch {
                try {
                    // Uses the tree snapshot taken before the update above; the depth is the same
                    // as in refreshCurrentDirectory, the folder's stored depth plus one, with 1
                    // when it is not found.
                    val depth = findNodeDepth(currentState.rootNodes, folderUri).coerceAtLeast(0) + 1
                    val children = fileRepository.listDirectoryShallow(uri, depth)

                    _uiState.update { state ->
                        state.copy(
                            rootNodes = updateNodeChildren(state.rootNodes, folderUri, children)
                        )
                    }
                } catch (e: Exception) {
                    _uiState.update {
                        it.copy(
                            errorMessage = e.message ?: "Failed to load folder"
                        )
                    }
                }
            }
        }
    }

    /**
     * Find the depth of a node in the tree, or -1 if it is not found
     */
    internal fun findNodeDepth(nodes: List<DirectoryNode>, targetUri: String): Int {
        // Pre-order search that returns the first match's stored depth field, not a depth counted
        // during the walk; only directories with loaded children are searched.
        for (node in nodes) {
            if (node.item.uri.toString() == targetUri) {
                return node.depth
            }
            if (node.item.isDirectory && node.children.isNotEmpty()) {
                val depth = findNodeDepth(node.children, targetUri)
                if (depth >= 0) {
                    return depth
                }
            }
        }
        return -1
    }

    /**
     * Update children of a specific node in the tree
     */
    internal fun updateNodeChildren(
        nodes: List<DirectoryNode>,
        targetUri: String,
        newChildren: List<DirectoryNode>
    ): List<DirectoryNode> {
        // Returns a new list and leaves the input unchanged. Each matching directory gets
        // newChildren in place of its old children, which drops any deeper levels loaded before,
        // and the walk does not go into the new children. A match that is not a directory is left
        // as it is.
        return nodes.map { node ->
            if (node.item.uri.toString() == targetUri && node.item.isDirectory) {
                node.copy(children = newChildren)
            } else if (node.item.isDirectory && node.children.isNotEmpty()) {
                node.copy(children = updateNodeChildren(node.children, targetUri, newChildren))
            } else {
                node
            }
        }
    }

    /**
     * Set current folder
     */
    fun setCurrentFolder(folderUri: Uri, folderPath: String) {
        // Moves the current folder without touching the tree or expandedFolders; the given path is
        // stored as it is.
        _uiState.update {
            it.copy(
                currentParentUri = folderUri,
                currentParentPath = folderPath
            )
        }
    }

    /**
     * Navigate to root folder
     */
    fun navigateToRoot() {
        // Uses the same naming rule as the initial load, but picks the Drive or local name from
        // the root Uri itself rather than from the storage mode setting. With no root, the current
        // folder becomes null and the path becomes "/".
        _uiState.update { currentState ->
            val rootPath = currentState.rootUri?.let { uri ->
                if (DriveUri.isDriveUri(uri)) {
                    settingsRepository.getGoogleDriveRootFolderName() ?: "Google Drive"
                } else {
                    storageHelper.getDisplayPath(uri)
                }
            } ?: ""
            currentState.copy(
                currentParentUri = currentState.rootUri,
                currentParentPath = "/$rootPath"
            )
        }
    }

    /**
     * Get display name from URI (SAF or Drive)
     */
    private fun getDisplayName(uri: Uri): String {
        // Used only for naming the root: for a Drive Uri it returns the saved root folder name,
        // not the name of the folder the Uri points to.
        return if (DriveUri.isDriveUri(uri)) {
            settingsRepository.getGoogleDriveRootFolderName() ?: "Google Drive"
        } else {
            storageHelper.getDisplayPath(uri)
        }
    }

    /**
     * Build full path from node tree
     */
    private fun buildPathFromNodes(nodes: List<DirectoryNode>, targetUri: String, rootUri: Uri?): String {
        // The path starts with the root's display name and gains one name per level down to the
        // target, for example ["Docs", "A", "B"] becomes "/Docs/A/B".
        val rootName = rootUri?.let { getDisplayName(it) } ?: ""
        val path = mutableListOf(rootName)
        findPath(targetUri, path, nodes)
        return "/" + path.joinToString("/")
    }

    /**
     * Find path to target node
     */
    private fun findPath(targetUri: String, path: MutableList<String>, nodes: List<DirectoryNode>): Boolean {
        // Backtracking walk: a directory's name is pushed before searching its children and popped
        // again if the target is not below it, so on failure the list is back to its starting
        // contents. On success the list ends with the target's own name.
        for (node in nodes) {
            if (node.item.uri.toString() == targetUri) {
                path.add(node.item.name)
                return true
            }
            if (node.item.isDirectory && node.children.isNotEmpty()) {
                path.add(node.item.name)
                if (findPath(targetUri, path, node.children)) {
                    return true
                }
                path.removeAt(path.lastIndex)
            }
        }
        return false
    }

    /**
     * Find parent folder of a file
     */
    private fun findParentFolder(nodes: List<DirectoryNode>, targetUri: String, rootUri: Uri?): Pair<Uri?, String> {
        // A target at the top level has the root as its parent; a target that cannot be found also
        // falls back to the root, so collapsing always leaves some current folder.
        val rootName = rootUri?.let { getDisplayName(it) } ?: ""
        for (node in nodes) {
            if (node.item.uri.toString() == targetUri) {
                return rootUri to "/$rootName"
            }
        }

        val parent = findParent(targetUri, nodes, rootUri, "/$rootName")
        return parent ?: (rootUri to "/$rootName")
    }

    /**
     * Find parent folder of target URI
     */
    private fun findParent(
        targetUri: String,
        nodes: List<DirectoryNode>,
        currentUri: Uri?,
        currentPath: String
    ): Pair<Uri?, String>? {
        // Checks each directory's direct children before going deeper and carries the path down.
        // Example: with root path "/Docs", target B found among A's children returns A's Uri with
        // "/Docs/A". Only directories are searched, and only matching is done on Uri strings.
        for (node in nodes) {
            if (node.item.isDirectory) {
                for (child in node.children) {
                    if (child.item.uri.toString() == targetUri) {
                        return node.item.uri to "$currentPath/${node.item.name}"
                    }
                }

                val result = findParent(targetUri, node.children, node.item.uri, "$currentPath/${node.item.name}")
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }

    fun showContextMenu(file: FileItem) {
        // The menu and its file are set together in one update, so the menu never opens without a
        // file to act on.
        _uiState.update {
            it.copy(
                showContextMenu = true,
                contextMenuFile = file
            )
        }
    }

    fun hideContextMenu() {
        // Clears the selected file along with the flag; the encrypt, decrypt and delete actions
        // call this right after launching their work, so the menu closes before that work
        // finishes.
        _uiState.update {
            it.copy(
                showContextMenu = false,
                contextMenuFile = null
            )
        }
    }

    /**
     * Also makes the given folder current, which is where createFile and createFolder put the new
     * item.
     */
    fun showCreateMenu(parentUri: Uri) {
        _uiState.update {
            it.copy(
                showCreateMenu = true,
                currentParentUri = parentUri
            )
        }
    }

    /**
     * Leaves currentParentUri as the create menu set it.
     */
    fun hideCreateMenu() {
        _uiState.update {
            it.copy(
                showCreateMenu = false
            )
        }
    }

    /**
     * Reads the whole file, rejects empty content, encrypts it, writes it back over the same Uri,
     * then renames the file with a ".chi" extension. Because the write comes before the rename, a
     * failed rename leaves encrypted content under the old name; the tree is then only marked
     * encrypted. The password check runs before the coroutine starts, so without a password
     * nothing is read.
     */
    fun encryptFile(file: FileItem) {
        if (!PasswordManager.isPasswordSet()) {
            _uiState.update { it.copy(errorMessage = "Password not set") }
            return
        }

        viewModelScope.launch {
            try {
                // Read the file
                val readResult = fileRepository.readFile(file.uri)
                if (readResult.isFailure) {
                    _uiState.update {
                        it.copy(errorMessage = "Failed to read file: ${readResult.exceptionOrNull()?.message}")
                    }
                    return@launch
                }

                val content = readResult.getOrThrow()
                if (content.isEmpty()) {
                    _uiState.update {
                        it.copy(errorMessage = getApplication<Application>().getString(R.string.cannot_encrypt_empty_file))
                    }
                    return@launch
                }

                // update returns Unit, so this returns from the launch after setting the error; a
                // null from encryptData means nothing was written.
                val encryptedData = PasswordManager.encryptData(content)
                    ?: return@launch _uiState.update { it.copy(errorMessage = "Failed to encrypt file") }

                // Write encrypted data
                if (!fileRepository.writeFile(file.uri, encryptedData))
                    return@launch _uiState.update { it.copy(errorMessage = "Failed to encrypt file") }

                // Rename with .chi extension
                val newName = fileRepository.changeExtension(file.name, ".chi")
                // A null Uri means the rename failed; the tree then keeps the old Uri and name.
                val renamedUri = fileRepository.renameFile(file.uri, newName)

                if (renamedUri != null) {
                    // Update UI state - replace old URI with new URI in tree
                    updateFileInTree(file.uri, renamedUri, newName, isEncrypted = true)
                } else {
                    // Failed to rename, but encryption succeeded
                    updateFileEncryptionStatus(file.uri, true)
                }

            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to encrypt file") }
            }
        }
        hideContextMenu()
    }

    /**
     * A password passed in is stored in PasswordManager before the check, so it stays set for
     * later calls. No empty-content check is made here, and the decrypted file is renamed with a
     * ".txt" extension.
     */
    fun decryptFile(file: FileItem, password: String? = null) {
        // If password provided, set it
        if (password != null) {
            PasswordManager.setPassword(password)
        }

        if (!PasswordManager.isPasswordSet()) {
            _uiState.update { it.copy(errorMessage = "Password not set") }
            return
        }

        viewModelScope.launch {
            try {
                // Read the encrypted file
                val readResult = fileRepository.readFile(file.uri)
                if (readResult.isFailure) {
                    _uiState.update {
                        it.copy(errorMessage = "Failed to read file: ${readResult.exceptionOrNull()?.message}")
                    }
                    return@launch
                }

                val encryptedData = readResult.getOrThrow()

                // A null result is reported as a probable wrong password, and the file on storage
                // is left as it was.
                val decryptedData = PasswordManager.decryptData(encryptedData)
                if (decryptedData == null) {
                    _uiState.update { it.copy(errorMessage = "Decryption failed - wrong password?") }
                    return@launch
                }

                // Write decrypted data
                if (!fileRepository.writeFile(file.uri, decryptedData))
                    return@launch _uiState.update { it.copy(errorMessage = "Failed to decrypt file") }

                // Rename with .txt extension
                val newName = fileRepository.changeExtension(file.name, ".txt")
                val renamedUri = fileRepository.renameFile(file.uri, newName)

                if (renamedUri != null) {
                    // Update UI state - replace old URI with new URI in tree
                    updateFileInTree(file.uri, renamedUri, newName, isEncrypted = false)
                } else {
                    // Failed to rename, but decryption succeeded
                    updateFileEncryptionStatus(file.uri, false)
                }

            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to decrypt file") }
            }
        }
        hideContextMenu()
    }

    /**
     * Done inside one update so that the name, the Uri and the encryption flag change together on
     * the latest tree.
     */
    private fun updateFileInTree(oldUri: Uri, newUri: Uri, newName: String, isEncrypted: Boolean) {
        _uiState.update { currentState ->
            val updatedNodes = updateNodeInNodes(currentState.rootNodes, oldUri, newUri, newName, isEncrypted)
            currentState.copy(rootNodes = updatedNodes)
        }
    }

    /**
     * Matches by Uri equality, not by the string comparison used by the search helpers. Every
     * match is replaced and the matched node keeps its children.
     */
    private fun updateNodeInNodes(
        nodes: List<DirectoryNode>,
        oldUri: Uri,
        newUri: Uri,
        newName: String,
        isEncrypted: Boolean
    ): List<DirectoryNode> {
        return nodes.map { node ->
            if (node.item.uri == oldUri) {
                node.copy(
                    item = node.item.copy(
                        uri = newUri,
                        name = newName,
                        isEncrypted = isEncrypted
                    )
                )
            } else if (node.item.isDirectory && node.children.isNotEmpty()) {
                node.copy(children = updateNodeInNodes(node.children, oldUri, newUri, newName, isEncrypted))
            } else {
                node
            }
        }
    }

    /**
     * The node is removed only after the repository reports success; a false result names a folder
     * or a file in the error according to the item's type.
     */
    fun deleteItem(item: FileItem) {
        viewModelScope.launch {
            try {
                val result = fileRepository.delete(item.uri)
                if (result) {
                    // Remove from tree
                    removeNodeFromTree(item.uri)
                } else {
                    _uiState.update {
                        it.copy(errorMessage = "Failed to delete ${if (item.isDirectory) "folder" else "file"}")
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to delete") }
            }
        }
        hideContextMenu()
    }

    private fun removeNodeFromTree(uri: Uri) {
        _uiState.update { currentState ->
            val updatedNodes = removeNodeFromNodes(currentState.rootNodes, uri)
            currentState.copy(rootNodes = updatedNodes)
        }
    }

    /**
     * mapNotNull drops every node with a matching Uri at any level, together with its whole
     * subtree; expandedFolders is not changed.
     */
    private fun removeNodeFromNodes(nodes: List<DirectoryNode>, uri: Uri): List<DirectoryNode> {
        return nodes.mapNotNull { node ->
            if (node.item.uri == uri) {
                null // Remove this node
            } else if (node.item.isDirectory && node.children.isNotEmpty()) {
                node.copy(children = removeNodeFromNodes(node.children, uri))
            } else {
                node
            }
        }
    }

    /**
     * Used when the content changed but the rename failed, so only the flag changes and the node
     * keeps its old Uri and name.
     */
    private fun updateFileEncryptionStatus(fileUri: Uri, isEncrypted: Boolean) {
        _uiState.update { currentState ->
            val updatedNodes = updateNodesEncryptionStatus(currentState.rootNodes, fileUri, isEncrypted)
            currentState.copy(rootNodes = updatedNodes)
        }
    }

    private fun updateNodesEncryptionStatus(
        nodes: List<DirectoryNode>,
        fileUri: Uri,
        isEncrypted: Boolean
    ): List<DirectoryNode> {
        return nodes.map { node ->
            if (node.item.uri == fileUri) {
                node.copy(item = node.item.copy(isEncrypted = isEncrypted))
            } else if (node.item.isDirectory && node.children.isNotEmpty()) {
                node.copy(children = updateNodesEncryptionStatus(node.children, fileUri, isEncrypted))
            } else {
                node
            }
        }
    }

    /**
     * With no current folder this returns before hideCreateMenu, so the create menu stays open and
     * nothing is created.
     */
    fun createFile(fileName: String) {
        val currentState = _uiState.value
        val parentUri = currentState.currentParentUri ?: return

        viewModelScope.launch {
            try {
                // A null Uri from the repository is shown as a failure; on success the node is
                // added locally without listing the folder again.
                val newFileUri = fileRepository.createFile(parentUri, fileName)
                if (newFileUri != null) {
                    addFileToTree(parentUri, newFileUri, fileName)
                } else {
                    _uiState.update { it.copy(errorMessage = "Failed to create file") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to create file") }
            }
        }
        hideCreateMenu()
    }

    fun createFolder(folderName: String) {
        val currentState = _uiState.value
        val parentUri = currentState.currentParentUri ?: return

        viewModelScope.launch {
            try {
                val newFolderUri = fileRepository.createDirectory(parentUri, folderName)
                if (newFolderUri != null) {
                    addFolderToTree(parentUri, newFolderUri, folderName)
                } else {
                    _uiState.update { it.copy(errorMessage = "Failed to create folder") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Failed to create folder") }
            }
        }
        hideCreateMenu()
    }

    /**
     * The encryption flag comes only from the name, case-insensitively: "notes.CHI" gives true. A
     * new root item gets depth 0 and the list is sorted again with directories first, then by
     * lowercase name; for example adding "apple.txt" to [folder "Zed", file "Banana.txt"] gives
     * [Zed, apple.txt, Banana.txt]. If the parent is not in the loaded tree, nothing is added.
     */
    internal fun addFileToTree(parentUri: Uri, fileUri: Uri, fileName: String) {
        val isEncrypted = fileName.endsWith(".chi", ignoreCase = true)
        val newFile = FileItem(
            uri = fileUri,
            name = fileName,
            isDirectory = false,
            isEncrypted = isEncrypted,
            lastModified = System.currentTimeMillis()
        )

        _uiState.update { currentState ->
            // If parent is root, add to rootNodes
            if (parentUri == currentState.rootUri) {
                val newNode = DirectoryNode(
                    item = newFile,
                    children = emptyList(),
                    depth = 0
                )
                val updatedRootNodes = (currentState.rootNodes + newNode)
                    .sortedWith(compareBy({ !it.item.isDirectory }, { it.item.name.lowercase() }))
                currentState.copy(rootNodes = updatedRootNodes)
            } else {
                // Find parent node and add file to its children
                val updatedRootNodes = addNodeToParent(currentState.rootNodes, parentUri, newFile)
                currentState.copy(rootNodes = updatedRootNodes)
            }
        }
    }

    /**
     * Same placement and sort order as addFileToTree; a new folder is never marked encrypted and
     * starts with no loaded children.
     */
    private fun addFolderToTree(parentUri: Uri, folderUri: Uri, folderName: String) {
        val newFolder = FileItem(
            uri = folderUri,
            name = folderName,
            isDirectory = true,
            isEncrypted = false,
            lastModified = System.currentTimeMillis()
        )

        _uiState.update { currentState ->
            // If parent is root, add to rootNodes
            if (parentUri == currentState.rootUri) {
                val newNode = DirectoryNode(
                    item = newFolder,
                    children = emptyList(),
                    depth = 0
                )
                val updatedRootNodes = (currentState.rootNodes + newNode)
                    .sortedWith(compareBy({ !it.item.isDirectory }, { it.item.name.lowercase() }))
                currentState.copy(rootNodes = updatedRootNodes)
            } else {
                // Find parent node and add folder to its children
                val updatedRootNodes = addNodeToParent(currentState.rootNodes, parentUri, newFolder)
                currentState.copy(rootNodes = updatedRootNodes)
            }
        }
    }

    /**
     * The parent matches even when its children were never loaded, so a new item can become the
     * only child shown under a folder that has not been listed yet. The new node's depth is the
     * parent's depth plus one, and the parent's children are sorted again the same way as the root
     * level.
     */
    private fun addNodeToParent(
        nodes: List<DirectoryNode>,
        parentUri: Uri,
        newItem: FileItem
    ): List<DirectoryNode> {
        return nodes.map { node ->
            if (node.item.uri == parentUri && node.item.isDirectory) {
                // Found parent, add new item to its children
                val newNode = DirectoryNode(
                    item = newItem,
                    children = emptyList(),
                    depth = node.depth + 1
                )
                val updatedChildren = (node.children + newNode)
                    .sortedWith(compareBy({ !it.item.isDirectory }, { it.item.name.lowercase() }))
                node.copy(children = updatedChildren)
            } else if (node.item.isDirectory && node.children.isNotEmpty()) {
                // Recursively search in children
                node.copy(children = addNodeToParent(node.children, parentUri, newItem))
            } else {
                node
            }
        }
    }

    /**
     * Only the message is cleared; any other state set together with it stays.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Reloads the tree only when the root in settings differs from the one shown, comparing string
     * forms so that two null roots count as unchanged. In the Drive branch the provider's storage
     * mode is updated only when a reload follows, while the local branch updates it every time.
     */
    fun checkAndRefreshIfRootChanged() {
        // Check if root has changed in settings
        val settingsStorageMode = settingsRepository.getStorageMode()
        val currentRootUri = _uiState.value.rootUri

        if (settingsStorageMode == StorageMode.GOOGLE_DRIVE) {
            val folderId = settingsRepository.getGoogleDriveRootFolderId()
            val settingsRootUri = if (folderId != null) DriveUri.fromFileId(folderId) else null

            // Reload if root has changed
            if (settingsRootUri?.toString() != currentRootUri?.toString()) {
                // Tries to have a signed-in Drive client ready before the reload; if silent
                // sign-in fails, loadDirectoryTree tries again and then shows the screen without a
                // root.
                if (FileRepositoryProvider.googleDriveClient == null) {
                    val client = GoogleDriveClient(getApplication())
                    val account = client.trySilentSignIn()
                    if (account != null) {
                        client.initializeFromAccount(account)
                        FileRepositoryProvider.googleDriveClient = client
                    }
                }
                FileRepositoryProvider.storageMode = settingsStorageMode
                loadDirectoryTree()
            }
        } else {
            val settingsRootUri = settingsRepository.getRootDirectoryUri()
            FileRepositoryProvider.storageMode = settingsStorageMode

            // Reload if root has changed
            if (settingsRootUri?.toString() != currentRootUri?.toString()) {
                loadDirectoryTree()
            }
        }
    }

    /**
     * Check if file extension matches encryption status before opening
     */
    fun checkAndOpenFile(file: FileItem) {
        if (file.isDirectory) return

        viewModelScope.launch {
            val (expectedExt, isMismatch) = try {
                fileRepository.checkExtensionMismatch(file.uri)
            } catch (e: Exception) {
                return@launch _uiState.update { it.copy(errorMessage = e.message ?: "Failed to read file") }
            }
            if (isMismatch) {
                _uiState.update {
                    it.copy(
                        showExtensionMismatchDialog = true,
                        mismatchFile = file,
                        expectedExtension = expectedExt,
                        pendingAction = PendingAction.OPEN
                    )
                }
            } else {
                // No mismatch, proceed directly
                _uiState.update {
                    it.copy(
                        mismatchFile = file,
                        pendingAction = PendingAction.OPEN
                    )
                }
            }
        }
    }

    /**
     * Check if file is empty before encryption, then check extension
     */
    fun checkBeforeEncrypt(file: FileItem) {
        viewModelScope.launch {
            // Read file content to check if empty
            val content = fileRepository.readFile(file.uri).getOrNull()
            if (content == null || content.isEmpty()) {
                _uiState.update {
                    it.copy(
                        errorMessage = getApplication<Application>().getString(R.string.cannot_encrypt_empty_file)
                    )
                }
                return@launch
            }

            val (expectedExt, isMismatch) = try {
                fileRepository.checkExtensionMismatch(file.uri)
            } catch (e: Exception) {
                return@launch _uiState.update { it.copy(errorMessage = e.message ?: "Failed to read file") }
            }
            if (isMismatch) {
                _uiState.update {
                    it.copy(
                        showExtensionMismatchDialog = true,
                        mismatchFile = file,
                        expectedExtension = expectedExt,
                        pendingAction = PendingAction.ENCRYPT
                    )
                }
            } else {
                // No mismatch, proceed directly
                _uiState.update {
                    it.copy(
                        mismatchFile = file,
                        pendingAction = PendingAction.ENCRYPT
                    )
                }
            }
        }
    }

    /**
     * Check if file extension matches encryption status before decryption
     */
    fun checkBeforeDecrypt(file: FileItem) {
        viewModelScope.launch {
            val (expectedExt, isMismatch) = try {
                fileRepository.checkExtensionMismatch(file.uri)
            } catch (e: Exception) {
                return@launch _uiState.update { it.copy(errorMessage = e.message ?: "Failed to read file") }
            }
            if (isMismatch) {
                _uiState.update {
                    it.copy(
                        showExtensionMismatchDialog = true,
                        mismatchFile = file,
                        expectedExtension = expectedExt,
                        pendingAction = PendingAction.DECRYPT
                    )
                }
            } else {
                // No mismatch, proceed directly
                _uiState.update {
                    it.copy(
                        mismatchFile = file,
                        pendingAction = PendingAction.DECRYPT
                    )
                }
            }
        }
    }

    /**
     * Rename file to fix extension mismatch
     */
    fun fixExtensionAndProceed() {
        val file = _uiState.value.mismatchFile ?: return
        val expectedExt = _uiState.value.expectedExtension
        val pendingAction = _uiState.value.pendingAction

        viewModelScope.launch {
            try {
                val newName = fileRepository.changeExtension(file.name, expectedExt)
                val renamedUri = fileRepository.renameFile(file.uri, newName)

                if (renamedUri != null) {
                    // Update file encryption status based on new extension
                    val isEncrypted = expectedExt == ".chi"
                    updateFileInTree(file.uri, renamedUri, newName, isEncrypted)

                    // Clear dialog, set pending action
                    val updatedFile = file.copy(
                        uri = renamedUri,
                        name = newName,
                        isEncrypted = isEncrypted
                    )
                    _uiState.update {
                        it.copy(
                            showExtensionMismatchDialog = false,
                            mismatchFile = updatedFile,
                            expectedExtension = "",
                            pendingAction = pendingAction
                        )
                    }
                } else {
                    // On failure the dialog closes and the action is dropped, so the file is
                    // neither opened nor encrypted nor decrypted.
                    _uiState.update {
                        it.copy(
                            showExtensionMismatchDialog = false,
                            errorMessage = "Failed to rename file",
                            pendingAction = PendingAction.NONE
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        showExtensionMismatchDialog = false,
                        errorMessage = e.message ?: "Failed to fix extension",
                        pendingAction = PendingAction.NONE
                    )
                }
            }
        }
    }

    /**
     * Cancel the extension mismatch dialog
     */
    fun cancelMismatchDialog() {
        // Resets all four fields of the mismatch flow so that a later check starts clean.
        _uiState.update {
            it.copy(
                showExtensionMismatchDialog = false,
                mismatchFile = null,
                expectedExtension = "",
                pendingAction = PendingAction.NONE
            )
        }
    }

    /**
     * Clear pending action after UI handles it
     */
    fun clearPendingAction() {
        // Leaves showExtensionMismatchDialog and expectedExtension unchanged; after a confirmed
        // rename these are already false and empty.
        _uiState.update {
            it.copy(
                mismatchFile = null,
                pendingAction = PendingAction.NONE
            )
        }
    }
}
