/*
 * Plays narration audio for each frame of a film or slide show. Clips come from installed or
 * portable voice packages, from a streamed package, or from archive recordings fetched over HTTPS
 * or read from a local path. show and showArchive choose the source for a frame, and loadClip
 * resolves package clips on one background executor. present then sends a JSON state command to a
 * lazily created PackageAudioBus, whose events return through audioEvent. The generation counter
 * tags each request, so late callbacks and audio events from an earlier frame are dropped;
 * showGeneration does the same for download offers across show sessions.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class FrameNarration implements AutoCloseable {
	private final Activity host;
	private final Runnable changed;
	private final Consumer<String> issue;
	private final BiConsumer<FilmVoices.Choice, Boolean> offer;
	private final FilmVoices voices;
	private final ArchiveAudioDownloads originals;
	/**
	 * Runs the delayed status messages on the main thread; stop removes every pending callback at
	 * once.
	 */
	private final Handler statusClock = new Handler(Looper.getMainLooper());
	/**
	 * The same Runnable instance is passed to observe and forget, so it can be unregistered when
	 * the observed job changes.
	 */
	private final Runnable originalProgress = () -> publishProgress();
	private final FilmVoiceStream stream;
	/**
	 * A single thread runs clip resolution, stream resets and close cleanup strictly in submission
	 * order, and the portable fields are touched only there.
	 */
	private final ExecutorService clips = Executors.newSingleThreadExecutor();
	private final BiConsumer<FilmVoicePackage.Base, Boolean> listener;
	private PackageAudioBus audio;
	private FilmVoicePackage.Base base;
	/**
	 * Releases the retain on a cached archive file. complete and stopAudio run it and then replace
	 * it with a no-op, so each retain is released once.
	 */
	private Runnable releaseOriginal = () -> {
	};
	private FilmVoices.Choice lastDownload;
	private FilmVoices.Choice portable;
	private FilmVoices.Choice streamChoice;
	private VoiceTransfer.Snapshot streamStatus;
	private ArchiveAudioDownloads.Job originalJob;
	private File portableCache;
	private JSONObject presentation;
	/**
	 * -1 means no frame is shown; acquire and voiceChanged do nothing while it holds.
	 */
	private int index = -1;
	/**
	 * Volatile because worker-thread tasks compare it with the value they captured.
	 */
	private volatile int generation;
	private int showGeneration;
	/**
	 * Playback mode last applied to the shown frame; show and showArchive skip work while it still
	 * matches.
	 */
	private String selection = "";
	/**
	 * Reference of the package whose clip is playing, empty when none. A switched load keeps the
	 * current audio when the newly resolved reference equals it.
	 */
	private String recordingReference = "";
	/**
	 * Preference scope from the last mix call, used for every volume lookup.
	 */
	private String mixKey = "";
	private Consumer<VoiceTransfer.Snapshot> progress = ignored -> {
	};
	private String archiveId = "";
	private String archivePath = "";
	private ArchiveCatalog.Film originalFilm;
	private boolean archiveClip;
	private boolean busy;
	private boolean paused;
	private boolean archiveBuffering;
	private boolean archiveEnded;
	private volatile boolean closed;

	FrameNarration(Activity host, Runnable changed, Consumer<String> issue,
			BiConsumer<FilmVoices.Choice, Boolean> offer) {
		this.host = host;
		this.changed = changed;
		this.issue = issue;
		this.offer = offer;
		this.voices = FilmVoices.get(host);
		this.originals = ArchiveAudioDownloads.get(host);
		this.stream = new FilmVoiceStream(host.getCacheDir());
		listener = (changedBase, forced) -> host.runOnUiThread(() -> voiceChanged(changedBase, forced));
		voices.observe(listener);
	}

	void progress(Consumer<VoiceTransfer.Snapshot> progress) {
		this.progress = progress;
		publishProgress();
	}

	private void streamStatus(boolean busy, boolean failed, String text, long done, long total) {
		streamStatus = new VoiceTransfer.Snapshot(busy, failed, text, done, total);
		publishProgress();
	}

	/**
	 * Shows the stream status when it has failed, when there is no archive job, or when the job is
	 * idle. Otherwise it shows the job's snapshot. For example, an idle stream status with a busy
	 * preload job shows the job's download progress.
	 */
	private void publishProgress() {
		VoiceTransfer.Snapshot original = originalJob == null ? null : originals.snapshot(originalJob);
		progress.accept(streamStatus != null && streamStatus.failed || original == null
				|| !original.busy && !original.failed ? streamStatus : original);
	}

	private void originalJob(ArchiveAudioDownloads.Job job) {
		// Re-selecting the same job returns early, so its observer is not registered twice.
		if (job == originalJob)
			return;
		if (originalJob != null)
			originals.forget(originalJob, originalProgress);
		originalJob = job;
		if (originalJob != null)
			originals.observe(originalJob, originalProgress);
		publishProgress();
	}

	void retry() {
		// For archive audio, the job is retried first. If nothing is presenting, the frame is
		// reopened.
		if (archiveClip) {
			if (originalJob != null)
				originals.retry(originalJob);
			if (presentation == null) {
				// Captured before stop(true), because stop resets index to -1; the preload job and
				// film are kept.
				ArchiveCatalog.Film film = originalFilm;
				int slide = index;
				String id = archiveId;
				String path = archivePath;
				stop(true);
				if (film != null)
					showArchive(film, slide);
				else
					showArchive(id, slide, path);
				return;
			}
		} else {
			// Re-acquires only when the last download was for this base and its transfer failed.
			if (lastDownload != null && base != null && base.equals(lastDownload.pack.base)
					&& voices.transfer(base).snapshot().failed) {
				acquire(lastDownload, true);
				return;
			}
			if (base != null) {
				FilmVoicePackage.Base current = base;
				int slide = index;
				stop();
				// Clearing this lets show run the open-time download check again.
				checkedForDownload = null;
				show(current, slide);
			}
		}
	}

	private PackageAudioBus player() {
		if (audio == null)
			audio = new PackageAudioBus(host, this::audioEvent);
		return audio;
	}

	void mix(boolean projected, boolean paused, String kind, String scope) {
		if (closed)
			return;
		mixKey = scope;
		// When not projected, only the background sound stops; narration is untouched.
		if (!projected) {
			if (audio != null)
				audio.stopShow();
			return;
		}
		var preferences = host.getSharedPreferences("lantern", Context.MODE_PRIVATE);
		// Projector hum and frame clicks apply only to the film and slides kinds.
		boolean frame = kind.equals("film") || kind.equals("slides");
		boolean hum = frame && PlaybackSettings.flag(preferences, scope, "projectorHum", false);
		boolean click = frame && PlaybackSettings.flag(preferences, scope, "frameClick", false);
		if (click)
			player().prepareClick();
		try {
			player().background(new JSONObject().put("id", scope).put("kind", kind).put("paused", paused)
					.put("hum", hum).toString());
		} catch (JSONException ignored) {
		}
	}

	void click(String scope) {
		var preferences = host.getSharedPreferences("lantern", Context.MODE_PRIVATE);
		if (audio != null && PlaybackSettings.flag(preferences, scope, "frameClick", false))
			audio.click(PlaybackSettings.number(preferences, scope, "projectorVolume", 20) / 100f);
	}

	void show(FilmVoicePackage.Base current, int slide) {
		if (closed)
			return;
		if (current == null) {
			stop();
			return;
		}
		var mode = voices.playbackMode(current);
		// Re-showing the same slide with the same base and mode is a no-op, so repeated calls do
		// not restart audio.
		if (slide == index && Objects.equals(current, base) && selection.equals(mode))
			return;
		stop();
		base = current;
		selection = mode;
		index = slide;
		// With mode off, base and index stay set, so voiceChanged can turn narration back on for
		// this frame.
		if (mode.equals("off"))
			return;
		// The check runs once per base until beginShow or retry clears checkedForDownload.
		if (!current.equals(checkedForDownload)) {
			checkedForDownload = current;
			int showing = showGeneration;
			voices.checkAtOpen(current, (offered, blocked) -> host.runOnUiThread(() -> {
				// The callback is dropped if the show session or base changed, or narration was
				// switched off meanwhile.
				if (!current(showing, current) || voices.playbackMode(current).equals("off"))
					return;
				// A launch extra or the auto-download setting acquires at once; otherwise the
				// choice goes to the caller's offer callback.
				if (host.getIntent().getBooleanExtra("openWithFilmNarration", false)
						|| voices.autoDownload())
					acquire(offered, false);
				else
					offer.accept(offered, blocked);
			}));
		}
		loadClip(current, slide, false);
	}

	void showArchive(ArchiveCatalog.Film film, int slide) {
		// A null entry becomes an empty clip, meaning this frame has no archive audio.
		showArchive(film.id, slide, film.archiveAudio[slide] == null ? "" : film.archiveAudio[slide].toString(),
				film);
	}

	void showArchive(FilmLibrary.Film film, int slide) {
		String clip = "";
		try {
			if (!film.archiveAudio[slide].isEmpty()) {
				var file = StorageTargets.child(film.directory, film.archiveAudio[slide]);
				var uri = StorageTargets.uri(file);
				// Content URIs are passed on as URI strings; other files are passed as absolute
				// paths.
				clip = "content".equals(uri.getScheme()) ? uri.toString()
						: file.getAbsolutePath();
			}
		} catch (Exception e) {
			// A failure is reported, but the frame is still shown with an empty clip.
			issue.accept(UiTexts.text(host, "Не удалось открыть запись кадра."));
		}
		showArchive(film.archiveSoundId(), slide, clip);
	}

	private void showArchive(String id, int slide, String clip) {
		showArchive(id, slide, clip, null);
	}

	private void showArchive(String id, int slide, String clip, ArchiveCatalog.Film film) {
		if (closed)
			return;
		boolean enabled = ArchiveFilmSound.enabled(host, id);
		String mode = enabled ? "auto" : "off";
		// Preloading the whole film needs a catalog film, film downloads enabled, and a network
		// connection.
		boolean priority = enabled && film != null && VoiceDownloads.enabled(host, "film")
				&& MediaNavigation.online(host);
		// On the same frame, only the preload job is reconciled and playback is left alone.
		if (archiveClip && slide == index && id.equals(archiveId) && selection.equals(mode)) {
			if (priority && (originalJob == null || !originals.current(originalJob))) {
				originalJob(originals.preload(film));
				return;
			}
			if (!priority) {
				originalJob(null);
				return;
			}
			return;
		}
		var selectedOriginal = originalJob != null && originalJob.id.equals(id);
		// The preload job survives only when it belongs to this same archive id.
		stop(selectedOriginal);
		originalFilm = film;
		archiveClip = true;
		archiveId = id;
		archivePath = clip;
		index = slide;
		selection = mode;
		if (!enabled) {
			originalJob(null);
			return;
		}
		if (clip.startsWith("https://")) {
			int showing = generation;
			busy = true;
			// The status appears only if nothing is presenting after the delay (default 1000 ms),
			// so quick opens show no message.
			statusClock.postDelayed(() -> {
				if (closed || showing != generation || presentation != null || !busy)
					return;
				streamStatus(true, false, "Открытие озвучки…", 0, 0);
			}, UiModel.geometry(host, "transient_status_delay_ms", 1_000));
			try {
				var original = new URL(clip);
				// When offline with no cached copy, this jumps straight to the failure branch.
				if (originals.cached(original) == null && !MediaNavigation.online(host))
					throw new IOException();
				originals.foreground(original, film == null ? "https://diafilmy.su/" : film.source,
						() -> closed || showing != generation, (file, error) -> {
							if (file == null) {
								try {
									streamStatus(false, false, "", 0, 0);
									// Without a file, the HTTPS URL itself is played, flagged as
									// an archive clip.
									present(new JSONObject().put("path", clip)
											.put("archive_clip", true));
								} catch (Exception ignored) {
									streamStatus(false, true, "Не удалось открыть запись кадра.", 0, 0);
									complete();
								}
								return;
							}
							try {
								// Releases any earlier retain before holding the new file.
								releaseOriginal.run();
								releaseOriginal = originals.retain(original);
								streamStatus(false, false, "", 0, 0);
								present(new JSONObject().put("path", file.getAbsolutePath()));
							} catch (Exception ignored) {
								streamStatus(false, true, "Не удалось открыть запись кадра.", 0, 0);
								complete();
							}
						});
			} catch (Exception ignored) {
				streamStatus(false, true, "Не удалось открыть запись кадра.", 0, 0);
				complete();
			}
		} else if (!clip.isEmpty()) {
			try {
				present(new JSONObject().put("path", clip));
			} catch (Exception ignored) {
				complete();
			}
		}
		if (priority && (originalJob == null || !originalJob.id.equals(id)
				|| !originals.current(originalJob)))
			originalJob(originals.preload(film));
		else if (!priority)
			originalJob(null);
	}

	void download(FilmVoices.Choice choice) {
		acquire(choice, true);
	}

	private void acquire(FilmVoices.Choice choice, boolean retry) {
		// Ignored unless the choice belongs to the shown base and a frame is open.
		if (!choice.pack.base.equals(base) || index < 0)
			return;
		lastDownload = choice;
		int slide = index;
		int showing = showGeneration;
		if (choice.streamFrames != null) {
			streamChoice = choice;
			// A streamable choice reloads the current frame as a switch, so streaming can start
			// before the full download completes.
			loadClip(base, slide, true);
		}
		voices.acquire(choice, retry, value -> status(showing, choice.pack.base, value));
	}

	private boolean current(int showing, FilmVoicePackage.Base value) {
		return !closed && showing == showGeneration && value.equals(base);
	}

	private void status(int showing, FilmVoicePackage.Base value, String text) {
		host.runOnUiThread(() -> {
			if (current(showing, value))
				issue.accept(UiTexts.text(host, text));
		});
	}

	private void voiceChanged(FilmVoicePackage.Base value, boolean installedChange) {
		// A null value applies to any base.
		if (closed || base == null || index < 0 || value != null && !value.equals(base))
			return;
		var mode = voices.playbackMode(base);
		if (mode.equals("off")) {
			streamChoice = null;
		}
		// When installation changes the mode, or narration is turned off, a full re-show runs and
		// the caller is notified. Otherwise the clip reloads in place.
		if ((installedChange || mode.equals("off")) && !selection.equals(mode)) {
			show(base, index);
			changed.run();
		} else if (!mode.equals("off")) {
			selection = mode;
			if (installedChange || presentation == null)
				loadClip(base, index, true);
		}
	}

	private FilmVoicePackage.Base checkedForDownload;

	private void loadClip(FilmVoicePackage.Base current, int slide, boolean switched) {
		int showing = generation;
		var installed = voices.pending(current);
		// A pending installed package takes precedence over the streamed choice.
		var choice = installed == null ? streamChoice : installed;
		boolean streamed = FilmVoiceStream.contains(choice, slide) && choice.pack.base.equals(current)
				&& MediaNavigation.online(host);
		var priority = streamed ? voices.prioritizeFrame() : (Runnable) () -> {
		};
		// Only the first stream for a frame with nothing playing marks the frame as waiting. A
		// switch under a playing clip leaves busy unchanged.
		boolean firstStream = switched && streamed && presentation == null && recordingReference.isEmpty();
		if (!switched || firstStream)
			busy = true;
		if (streamed)
			streamStatus(true, false, "Загрузка записи кадра…", 0, 0);
		clips.execute(() -> {
			String reference = "";
			JSONObject clip = null;
			try {
				if (closed || showing != generation)
					return;
				// Installed or portable recordings are tried before streaming.
				var recorded = recording(current);
				if (recorded != null) {
					reference = recorded.reference();
					clip = FilmVoices.clip(recorded, slide);
				} else if (streamed) {
					clip = stream.clip(choice, slide, () -> closed || showing != generation,
							(done, total) -> host.runOnUiThread(() -> {
								if (!closed && showing == generation)
									streamStatus(true, false, "Загрузка записи кадра…", done, total);
							}));
					if (clip != null)
						reference = choice.reference();
				}
			} catch (Exception ignored) {
				// the failed clip is still handed over below so the frame stops waiting
				host.runOnUiThread(() -> {
					if (!closed && showing == generation)
						streamStatus(false, true, "Не удалось скачать запись кадра.", 0, 0);
				});
			} finally {
				// Runs on the worker whether the clip loaded, failed, or was abandoned.
				priority.run();
			}
			var pack = reference;
			var result = clip;
			host.runOnUiThread(() -> {
				if (closed || showing != generation)
					return;
				// A switch that resolves to the package already playing keeps it. If the first
				// stream found nothing, complete ends the wait.
				if (switched && recordingReference.equals(pack)) {
					if (firstStream && pack.isEmpty() && presentation == null)
						complete();
					return;
				}
				if (switched) {
					// Bumping the generation first means events from the replaced audio no longer
					// match its owner.
					generation++;
					stopAudio();
				}
				recordingReference = pack;
				if (result == null) {
					complete();
					return;
				}
				try {
					present(result);
				} catch (Exception ignored) {
					complete();
				}
			});
		});
	}

	private FilmVoices.Choice recording(FilmVoicePackage.Base current) throws Exception {
		var ready = voices.ready(current);
		if (ready != null)
			return ready;
		var choice = voices.portable(current);
		if (choice == null)
			return null;
		// The extracted portable package is reused while its reference is unchanged. Otherwise the
		// old temporary directory is erased and a fresh one is filled.
		if (portable != null && portable.pack.base.equals(current)
				&& portable.reference().equals(choice.reference()))
			return portable;
		if (portableCache != null)
			TheatrePackage.erase(portableCache);
		portableCache = Files.createTempDirectory(host.getCacheDir().toPath(), "film-voice-play-").toFile();
		portable = voices.preparePortable(choice, portableCache);
		return portable;
	}

	private void present(JSONObject clip) throws JSONException {
		busy = true;
		// The owner is the current generation, which audioEvent matches. The object is kept so
		// pause can resend it.
		presentation = clip.put("command", "state").put("channel", "film_voice")
				.put("owner", String.valueOf(generation)).put("paused", paused);
		var preferences = host.getSharedPreferences("lantern", Context.MODE_PRIVATE);
		int gain = PlaybackSettings.number(preferences, mixKey, "filmVoiceVolume", 100);
		// A stored volume of 80 becomes a gain of 0.8.
		player().accept(presentation.put("gain", gain / 100d).toString());
	}

	boolean waiting() {
		return busy;
	}

	boolean archiveEnded() {
		return archiveEnded;
	}

	void beginShow() {
		checkedForDownload = null;
		streamChoice = null;
		showGeneration++;
		clips.execute(stream::reset);
	}

	void pause(boolean value) {
		paused = value;
		// audio is non-null here, because present creates the player before storing presentation.
		if (presentation != null) {
			try {
				var preferences = host.getSharedPreferences("lantern", Context.MODE_PRIVATE);
				int gain = PlaybackSettings.number(preferences, mixKey, "filmVoiceVolume", 100);
				audio.accept(presentation.put("paused", value).put("gain", gain / 100d).toString());
			} catch (Exception ignored) {
			}
		}
	}

	private void audioEvent(String value) {
		try {
			var event = new JSONObject(value);
			if ("background".equals(event.optString("channel"))
					&& "audio_error".equals(event.optString("event"))) {
				issue.accept(event.optString("message", "Не удалось включить звук."));
				return;
			}
			// An interruption ends the presentation whatever the owner.
			if ("audio_interrupted".equals(event.optString("event"))) {
				complete();
				return;
			}
			// Other events count only for this channel and the current generation.
			if (!"film_voice".equals(event.optString("channel"))
					|| !String.valueOf(generation).equals(event.optString("owner")))
				return;
			var state = event.optString("event");
			if (state.equals("audio_buffering")) {
				// Package streams report buffering at once; archive audio waits for the delay and
				// shows nothing if ready comes first.
				if (!archiveClip) {
					streamStatus(true, false, "Загрузка записи кадра…", 0, 0);
					return;
				}
				archiveBuffering = true;
				int showing = generation;
				statusClock.postDelayed(() -> {
					if (closed || showing != generation || !archiveBuffering)
						return;
					streamStatus(true, false, "Открытие озвучки…", 0, 0);
				}, UiModel.geometry(host, "transient_status_delay_ms", 1_000));
			} else if (state.equals("audio_ready")) {
				archiveBuffering = false;
				streamStatus(false, false, "", 0, 0);
			} else if (state.equals("audio_ended")) {
				// archiveEnded is set only for archive clips, so package audio never reports it.
				archiveEnded = archiveClip;
				complete();
			} else if (state.equals("audio_error")) {
				// Discards the archive entry for this frame's audio before reporting the error.
				if (originalFilm != null && index >= 0 && originalFilm.archiveAudio[index] != null)
					originals.discard(originalFilm.archiveAudio[index]);
				streamStatus(false, true, "Не удалось открыть запись кадра.", 0, 0);
				complete();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Ends the presentation without stopping audio and notifies the caller; waiting then returns
	 * false.
	 */
	private void complete() {
		releaseOriginal.run();
		releaseOriginal = () -> {
		};
		busy = false;
		presentation = null;
		changed.run();
	}

	void stop() {
		stop(false);
	}

	private void stop(boolean keepOriginal) {
		if (!keepOriginal) {
			originalJob(null);
			originalFilm = null;
		}
		// Invalidates pending clip work, delayed statuses and audio events tagged with the old
		// generation.
		generation++;
		statusClock.removeCallbacksAndMessages(null);
		streamStatus(false, false, "", 0, 0);
		archiveClip = false;
		archiveBuffering = false;
		archiveEnded = false;
		index = -1;
		base = null;
		recordingReference = "";
		stopAudio();
	}

	/**
	 * Unlike complete, this stops playback and does not notify the caller.
	 */
	private void stopAudio() {
		releaseOriginal.run();
		releaseOriginal = () -> {
		};
		busy = false;
		presentation = null;
		if (audio != null)
			audio.accept("{\"command\":\"stop\",\"channel\":\"film_voice\"}");
	}

	@Override
	public void close() {
		if (closed)
			return;
		// Set first, so tasks already queued on the executor return early.
		closed = true;
		voices.forget(listener);
		stop();
		// Cleanup is queued behind pending clip work; shutdown still lets those tasks finish.
		clips.execute(() -> {
			stream.close();
			if (portableCache != null)
				TheatrePackage.erase(portableCache);
		});
		clips.shutdown();
		if (audio != null)
			audio.close();
	}
}
