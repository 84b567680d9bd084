/*
 * Wraps a list of videos, which may itself be null.
 */
package com.aldenor.app.models

data class VideosResponse(val videos: List<Video>?)
