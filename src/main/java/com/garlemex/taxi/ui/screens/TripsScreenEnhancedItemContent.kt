package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.FirebaseException
import com.garlemex.taxi.repositories.RideHistoryItem
import com.garlemex.taxi.repositories.RideHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

    /**
     * Renders one ride history row and handles its archive and delete actions. A successful action
     * removes the ride from rides by id.
     */
    internal class TripsScreenEnhancedItemContent(
        private val items: List<RideHistoryItem>,
        private val isDriver: Boolean,
        private val scope: CoroutineScope,
        private val context: Context,
        private val repo: RideHistoryRepository,
        private val rides: MutableState<List<RideHistoryItem>?>
    ) {

        /**
         * index must lie within items, or the lookup below throws IndexOutOfBoundsException.
         */
        @Composable
        operator fun invoke(
            itemScope: LazyItemScope,
            index: Int
        ) {
            // Reads from the constructor list, not from rides, so a removal shows here
            // only once the caller builds this with a new list.
            val item = items[index]

            // Безопасно обрабатывает действия: все suspend вызовы — только в корутине.
            val rideAction = remember(scope, isDriver, context, item) {
                // The handler is rebuilt when item, scope, isDriver or context changes. repo and
                // rides are not keys, so a new one is not picked up until a key changes.
                fun(action: RideHistoryAction) {
                    // The repository calls suspend and run in scope; if scope is cancelled, a
                    // pending action is dropped with no toast.
                    scope.launch {
                        when (action) {
                            is RideHistoryAction.Archive -> {
                                val r = repo.archiveRide(item.collection, item.id)
                                // Toasts and the state write run on the main thread whatever
                                // dispatcher scope uses.
                                withContext(Dispatchers.Main) {
                                    r.onSuccess {
                                        // обновить список поездок локально
                                        rides.value =
                                            rides.value?.filterNot { it.id == item.id }
                                        // Removes every entry with this id, even one from another
                                        // collection.
                                        Toast.makeText(context, "Архивировано", Toast.LENGTH_SHORT)
                                            .show()
                                    }.onFailure {
                                        Toast.makeText(
                                            context,
                                            "Ошибка архивирования: ${it.localizedMessage}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }

                            is RideHistoryAction.Delete -> {
                                // Same flow as Archive, but the failure toast depends on the
                                // extracted error code.
                                val r = repo.deleteRide(item.collection, item.id)
                                withContext(Dispatchers.Main) {
                                    r.onSuccess {
                                        rides.value =
                                            rides.value?.filterNot { it.id == item.id }
                                        Toast.makeText(context, "Удалено", Toast.LENGTH_SHORT).show()
                                    }.onFailure { e ->
                                        val code = e.extractErrorCode()
                                        // Order matters: the permission check comes first and
                                        // matches either the extracted code or the raw message,
                                        // ignoring case. Next comes any other code, then the
                                        // generic text.
                                        val msg = when {
                                            code?.contains(
                                                "PERMISSION_DENIED",
                                                ignoreCase = true
                                            ) == true || e.message?.contains(
                                                "Permission denied",
                                                ignoreCase = true
                                            ) == true ->
                                                "Permission denied: у вас недостаточно прав для удаления. Попросите владельца выполнить удаление в Firebase Console."

                                            code != null -> "Ошибка удаления ($code)"
                                            else -> "Ошибка удаления — обратитесь в поддержку"
                                        }
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Рендерим сам RideHistoryCard
            RideHistoryCard(
                item = item,
                isDriver = isDriver,
                onAction = rideAction
            )
        }

        // --- extension: извлечение кода ошибки из исключения ---
        private fun Throwable.extractErrorCode(): String? {
            // With no message, the cause is never checked.
            val msg = this.message ?: return null

            // 1) Попытка найти "code=XXXX"
            val regex = Regex("code\\s*=\\s*(\\w+)", RegexOption.IGNORE_CASE)
            // Takes the first match. For example, "failed code=PERMISSION_DENIED" gives
            // "PERMISSION_DENIED". \w stops at '-', so "code = NOT-FOUND" gives "NOT".
            val m = regex.find(msg)
            if (m != null) return m.groupValues[1]

            // 2) Если причина — FirebaseException, ищем код в её сообщении
            val cause = this.cause
            // Only one level of cause is examined, and only a FirebaseException.
            if (cause is FirebaseException) {
                try {
                    val causeMsg = cause.message ?: return null
                    val m2 = regex.find(causeMsg)
                    if (m2 != null) return m2.groupValues[1]
                } catch (e: Exception) {
                }
            }

            // A null result sends the delete failure to the generic message.
            return null
        }
    }
