package ru.melredor.shadowlantern;

/** Player screen for a film. */
public final class FilmPlayerActivity extends LanternActivity {}
