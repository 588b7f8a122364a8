/*
 * Defines five user actions as enum constants, ordered as declared.
 */
package com.garlemex.taxi.ui.screens

internal enum class UserAction {
    ResetDriver,
    ResetAccount,
    MakeAdmin,
    RemoveAdmin,
    Delete
}
