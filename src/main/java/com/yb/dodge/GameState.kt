/*
 * Lists the two phases a dodge round can be in: playing or over.
 */
package com.yb.dodge

enum class GameState { Playing, GameOver }
