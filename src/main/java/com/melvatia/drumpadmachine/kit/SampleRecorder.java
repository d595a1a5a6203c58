/*
 * Mixes timed clips, read from raw resources or WAV files, into one 16-bit stereo 44.1 kHz record
 * file, written as WAV or as MP3 through LameEncoder, in chunks of 100 ms of audio. start opens a
 * cache file with a placeholder header and sets total to -1. Clips and volume points are then
 * added with their times, and each tick on tickHandler starts a background thread that mixes
 * chunks until written catches up with real time. stop fixes total from the end time, asks for a
 * name and writes the remaining chunks; when written reaches total, finishFile patches the WAV
 * sizes, then renames or deletes the file. Positions are counted in interleaved 16-bit values, two
 * per stereo frame, and written, total, cancelled, gain and clips are shared between the UI and
 * mixing threads, with mixChunk synchronized on the recorder.
 */
package com.melvatia.drumpadmachine.kit;

import android.support.v4.util.ArrayMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melvatia.drumpadmachine.AppUtils;
import com.melvatia.drumpadmachine.MainActivity;
import com.melvatia.trapdrumpadmachine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/** Records time spans defined by start and end times. Clips read from resource or file sources are mixed into the output file.
 */
class SampleRecorder
{

	private int format; //0 - wav, 1 - mp3
	/**
	 * Receives what-0 tick messages; each tick either starts a mixing thread or, while one is
	 * still running, posts itself again tickMs later.
	 */
	Handler tickHandler;

	private Activity activity;
	private Resources resources;
	private ArrayList<Clip> clips;
	private File file;
	private FileOutputStream output;
	/**
	 * Output gain used in mixChunk; lowered at once when a mixed value would overflow 16 bits and
	 * raised back toward 1 by fadeStep per stereo frame.
	 */
	private float gain;
	/**
	 * Record start in interleaved sample values on the timeToSamples scale, kept even so it falls
	 * on a frame boundary.
	 */
	private long startTime;
	/**
	 * Record length in sample values; -1 while recording is still going, set by stop or by a write
	 * failure, and compared against written to decide when the file is finished.
	 */
	private int total;
	/**
	 * Sample values already mixed and written to the file; also the offset of the next chunk from
	 * startTime.
	 */
	private int written;
	private String recordName;
	private String folder;
	private AlertDialog progressDialog;
	private boolean cancelled;
	private final float fadeStep = 4.5351476e-6f;
	private final int tickMs = 100;
	/**
	 * Values per tick: timeToSamples(100) gives 4410 frames times 2, so 8820.
	 */
	private final int chunkSize = (int)timeToSamples(tickMs);
	/**
	 * Keeps the tick handler from starting a second mixing thread while one runs, and tells stop
	 * whether to leave the rest to a tick.
	 */
	private boolean running = false;
	/**
	 * byteBuffer and clipBuffer hold two chunks, enough to render a full chunk at a pitch (read
	 * rate) up to 2; with chunkSize 8820 that is 35280 bytes.
	 */
	private byte[] byteBuffer = new byte[samplesToBytes(chunkSize)*2];
	/**
	 * Float accumulator for one chunk, so summed clips can pass the 16-bit range before the gain
	 * stage limits them.
	 */
	private float[] mixBuffer = new float[chunkSize];
	private short[] shortBuffer = new short[chunkSize];
	/**
	 * clipBuffer receives a clip's source values (up to two chunks), clipSamples its pitched and
	 * enveloped output for one chunk.
	 */
	private short[] clipBuffer = new short[chunkSize*2];
	private short[] clipSamples = new short[chunkSize];
	private LameEncoder encoder;
	/**
	 * Bound to the looper of the thread that built the recorder, so mixing threads post to it to
	 * show the out-of-space message and reset the record button there.
	 */
	Handler errorHandler;


	/**
	 * Format is fixed to WAV here; both handlers bind to the calling thread's looper, so that
	 * thread must have one, and the activity must be a MainActivity for the error handler's cast.
	 */
	SampleRecorder (Activity activity)
	{
		this.format = 0;
		this.activity = activity;
		this.resources = activity.getResources();

		this.tickHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Ticks are handled on one looper, so running is checked and set here without two
				// ticks racing each other.
				if (!running)
				{
					running = true;
					new Thread(new Runnable()
					{
						public void run()
						{
							android.os.Process.setThreadPriority(15);
							boolean done = false;
							while (!done)
							{
								// total stays -1 until stop or an error sets it, so this branch
								// keeps mixing live audio.
								if (SampleRecorder.this.total == -1)  //mix loop
								{
									mixChunk(chunkSize);
									// The loop keeps mixing without waiting while another whole
									// chunk fits before the elapsed length, so a late tick catches
									// up; if 250 ms passed with nothing written, 22050 values are
									// due and two chunks are mixed before the next tick is posted.
									long recLength = timeToSamples(System.currentTimeMillis()) - startTime;
									if (SampleRecorder.this.written + chunkSize <= recLength)
									{
										continue;
									}
									Message msg = new Message();
									msg.what = 0;
									SampleRecorder.this.tickHandler.sendMessageDelayed(msg, tickMs);
									done = true;
								} else
								{
									// Once total is set, this thread writes what is left and
									// mixChunk finishes the file when written reaches total.
									if (SampleRecorder.this.total - SampleRecorder.this.written != 0)
									{
										writePending();
									}
									done = true;
								}
							}
							running = false;
						}
					}
					).start();
				}  else
				{
					Message m = new Message();
					m.what = 0;
					SampleRecorder.this.tickHandler.sendMessageDelayed(m, tickMs);
				}
			}
		};

		this.errorHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Toast.makeText(SampleRecorder.this.activity, R.string.out_of_free_space, Toast.LENGTH_LONG).show();
				((MainActivity)SampleRecorder.this.activity).resetRecordButton();
				SoundEngine.clearRecorder();
			}
		};
	}


	/**
	 * Returns false when the folder or cache file cannot be set up; on success the first tick is
	 * posted tickMs later. The clip list is created here, so clip calls need start to have run.
	 */
	public boolean start(long startMs)
	{
		boolean retVal = true;

		this.startTime = timeToSamples(startMs);
		//rounded down to an even value
		this.startTime = this.startTime & 0x7FFFFFFFFFFFFFFEL;

		this.clips = new ArrayList<Clip>();
		this.gain = 1.0f;
		// -1 marks an open-ended record for the tick loop.
		this.total = -1;
		try
		{
			// Every record is first written to a file named cache in the records folder and
			// renamed only when finished, so each start reopens and truncates that same path.
			File managedFolder = new File(AppUtils.getExternalPath(activity.getResources().getString(R.string.records_folder)));

			managedFolder.mkdirs();
			managedFolder.createNewFile();
			this.folder = managedFolder.getPath() + "/";
			String fName = this.folder + "cache";

			this.file = new File(fName);
			this.output = new FileOutputStream(fName);

			switch (this.format)
			{
				case 0://wav
				{
					//write empty headers
					byte[] headerBuffer = new byte[44];

					// The header declares PCM, 2 channels, 44100 Hz, byte rate 44100*4, block
					// align 4 and 16 bits; the RIFF size at offset 4 and the data size at offset
					// 40 stay zero until finishFile fills them.
					ByteBuffer headBuff = ByteBuffer.allocate(4);

					headerBuffer[0] = 'R';
					headerBuffer[1] = 'I';
					headerBuffer[2] = 'F';
					headerBuffer[3] = 'F';

					headerBuffer[4] = (byte)0x00;
					headerBuffer[5] = (byte)0x00;
					headerBuffer[6] = (byte)0x00;
					headerBuffer[7] = (byte)0x00;

					headerBuffer[8] = 'W';
					headerBuffer[9] = 'A';
					headerBuffer[10] = 'V';
					headerBuffer[11] = 'E';

					headerBuffer[12] = 'f';
					headerBuffer[13] = 'm';
					headerBuffer[14] = 't';
					headerBuffer[15] = 0x20;

					headerBuffer[16] = 0x10;
					headerBuffer[17] = (byte)0x00;
					headerBuffer[18] = (byte)0x00;
					headerBuffer[19] = (byte)0x00;

					headerBuffer[20] = (byte)0x01;    //format - pcm
					headerBuffer[21] = (byte)0x00;

					headerBuffer[22] = (byte)0x02;    //num chanels
					headerBuffer[23] = (byte)0x00;

					// headBuff is big-endian by default, so copying bytes 3 down to 0 stores the
					// value little-endian as WAV requires; 44100 becomes 0x44 0xAC 0x00 0x00.
					headBuff.clear();
					headBuff.putInt(44100);
					headerBuffer[24] = headBuff.get(3);
					headerBuffer[25] = headBuff.get(2);
					headerBuffer[26] = headBuff.get(1);
					headerBuffer[27] = headBuff.get(0);

					headBuff.clear();
					headBuff.putInt(44100 * 4);
					headerBuffer[28] = headBuff.get(3);
					headerBuffer[29] = headBuff.get(2);
					headerBuffer[30] = headBuff.get(1);
					headerBuffer[31] = headBuff.get(0);

					headerBuffer[32] = 0x04;
					headerBuffer[33] = (byte)0x00;

					headerBuffer[34] = 0x10;
					headerBuffer[35] = (byte)0x00;

					headerBuffer[36] = 'd';
					headerBuffer[37] = 'a';
					headerBuffer[38] = 't';
					headerBuffer[39] = 'a';

					output.write(headerBuffer);

					break;
				}
				case 1://mp3
				{
					// Encoder input matches what the mixer produces: 44.1 kHz, 16-bit, 2 channels,
					// signed, little-endian; no header is written for MP3.
					AudioFormat encoderConfig = new AudioFormat(44100.0f, 16, 2, true, false);
					encoder = new LameEncoder(encoderConfig, 256, LameEncoder.CHANNEL_MODE_STEREO, 5, false);
					break;
				}
			}

			this.written = 0;
			this.cancelled = false;

			// Ticking starts only after the file is open; the first mix runs about one tick after
			// start.
			Message msg = new Message();
			msg.what = 0;
			this.tickHandler.sendMessageDelayed(msg, tickMs);
			AppUtils.logEvent("record_start", "user_action");
		}
		catch (IOException e)
		{
			this.tickHandler.removeMessages(0);
			retVal = false;
		}

		return retVal;
	}


	/**
	 * Shows a name dialog whose outcome depends on whether mixing has finished: if so the finished
	 * file is renamed at once, otherwise the name is kept for finishFile and a progress dialog
	 * waits for it; cancelling deletes the record.
	 */
	private void promptForName()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.enter_record_name);

		final EditText input = new EditText(activity);
		InputFilter filter = new InputFilter()
		{
			public CharSequence filter(CharSequence source,
									   int start,
									   int end,
									   Spanned dest,
									   int dstart,
									   int dend)
			{
				// Edits the source in place, walking backwards so a deletion never shifts an index
				// not yet visited; it drops anything but letters, digits and space characters, and
				// any character at index 50-dest.length() or beyond, so with 48 characters
				// present, pasting "abc" keeps "ab".
				if (source instanceof SpannableStringBuilder)
				{
					SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
					for (int i = end-1; i >= start; i--)
					{
						char currentChar = source.charAt(i);
						if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar))
						{
							sourceAsSpannableBuilder.delete(i, i+1);
						}
						else if (i >= 50-dest.length())
						{
							sourceAsSpannableBuilder.delete(i, i + 1);
						}
					}
					return source;
				}
				else
				{
					// Other sources are copied into a new string from index 0, stopping at end or
					// at the room left under 50, keeping only letters, digits and space
					// characters.
					StringBuilder filteredStringBuilder = new StringBuilder();
					for (int i = 0; i < Math.min(end, 50-dest.length()); i++)
					{
						char currentChar = source.charAt(i);
						if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar))
						{
							filteredStringBuilder.append(currentChar);
						}
					}
					return filteredStringBuilder.toString();
				}
			}
		};

		input.setFilters(new InputFilter[]{filter});
		builder.setView(input);

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				recordName = input.getText().toString();

				// written equal to total means mixChunk already ran finishFile, which renamed the
				// file to recordName or a timestamp name, so that file is renamed again to the
				// chosen name.
				if (written == total)
				{
					if (recordName.isEmpty())
					{
						recordName = Long.toString(System.currentTimeMillis());
					}

					File newName = new File(folder + recordName + getExtension());
					if (file.renameTo(newName))
					{
						file = newName;
					}
				}
				else
				{
					// Mixing is still behind: recordName is left for finishFile, and the progress
					// dialog it dismisses can cancel the save, deleting the file and making
					// further mixing do nothing.
					AppUtils.CancelCallback callback = new AppUtils.CancelCallback()
					{
						@Override
						public void onCancelled()
						{
							tickHandler.removeMessages(0);
							cancelled = true;
							file.delete();
						}
					};
					progressDialog = AppUtils.showProgressDialog(activity, R.string.saving_record, true, callback);
					AppUtils.logEvent("showing_saving_record_dialog", "user_action");
				}

				AppUtils.logEvent("record_save", "user_action");
			}
		});

		// Cancel goes through dialog.cancel so the cancel listener below handles this button as
		// well as back or outside dismissal.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		final AlertDialog dialog = builder.create();
		// Cancelling discards the record: ticks stop, the file is deleted and cancelled makes
		// later mixChunk calls do nothing.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				tickHandler.removeMessages(0);

				file.delete();

				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				cancelled = true;
			}
		});

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}


	/**
	 * Mixes total - written values in chunkSize pieces, then the remainder; 20000 left gives 8820,
	 * 8820 and 2360, and the last call brings written to total, so mixChunk finishes the file.
	 * With nothing left it still makes one mixChunk(0) call, which adds no samples and finishes
	 * the file.
	 */
	private void writePending()
	{
		int available = this.total-this.written;
		while (available > this.chunkSize)
		{
			mixChunk(Math.min(this.chunkSize, available));
			available -= this.chunkSize;
		}

		mixChunk(available);
	}


	public void stop()
	{
		// While SoundEngine.isRecordingEmpty() is true the take is discarded rather than saved:
		// ticking stops and, once a chunk being mixed is written, total set ends the mix loop and
		// finishFile closes and deletes the file.
		if (SoundEngine.isRecordingEmpty())
		{
			this.tickHandler.removeMessages(0);
			synchronized (this)
			{
				this.cancelled = true;
				this.total = this.written;
				finishFile();
			}
		}
		else
		{
			// The end goes on the same even sample scale as startTime, so total counts values from
			// start to now; a 2 s take gives 176400.
			long endTime = System.currentTimeMillis();
			endTime = (timeToSamples(endTime) & 0x7FFFFFFFFFFFFFFEL);
			this.total = (int)(endTime - this.startTime);
			// The prompt is skipped while the activity is finishing; finishFile then uses
			// recordName as it stands, or a timestamp when it is null or empty.
			if (!activity.isFinishing())
			{
				promptForName();
			}

			this.tickHandler.removeMessages(0);
			// A mix thread that is still running may have looked at total before it was set, so a
			// tick follows it and its thread writes whatever is left; otherwise a new thread writes
			// the rest.
			if (!this.running)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						android.os.Process.setThreadPriority(15);
						writePending();
					}
				}).start();
			}
			else
			{
				this.tickHandler.sendEmptyMessageDelayed(0, tickMs);
			}
		}
	}


	//!IMPORTANT: this function should be called from synchronized or single (for this object) threads!
	private synchronized void mixChunk(int numSamples)
	{
		// Mixes numSamples values starting at written: each listed clip is rendered into its place
		// in the chunk, the sum goes through the gain limiter, and the result is written as WAV
		// data or MP3 frames. Once cancelled is set, calls do nothing.
		if (!this.cancelled)
		{
			// Needs numSamples*2 bytes free; otherwise ticking stops, the error is shown on the UI
			// thread, the file is closed with what was written and later calls do nothing.
			if (file.getFreeSpace() >= numSamples*2)
			{
				for (int i = 0; i < numSamples; i++)
				{
					mixBuffer[i] = 0;
				}

				// Clips are visited in list order and the walk stops at the first one starting
				// after this chunk, so it relies on clips being added in start order.
				for (int i = 0; i < this.clips.size(); i++)
				{
					Clip clip = this.clips.get(i);
					// & 0xfffffffe rounds down to even for negative values too, so -3 becomes -4;
					// a negative index means the clip began earlier and is rendered from -index
					// values in.
					int index = (int)(clip.getStartTime()-this.startTime-this.written) & 0xfffffffe; //rounded down to lower even int
					int readnum;
					if (index < 0)
					{
						readnum = renderClip(clip, -index, numSamples);
						index = 0;
					}
					else if (index >= numSamples)
					{
						break;
					}
					else
					{
						readnum = renderClip(clip, 0, numSamples-index);
					}

					// Zero rendered values means the clip has ended or could not be read, so it is
					// dropped; i-- keeps the next clip from being skipped after the removal.
					if (readnum != 0)
					{
						for (int j = 0; j < readnum; j++)
						{
							mixBuffer[index+j] += this.clipSamples[j];
						}
					} else
					{
						this.clips.remove(i);
						i--;
					}
				}

				// When a mixed value would pass the 16-bit range, gain drops to the value that
				// lands it exactly on the limit, then rises again by fadeStep every second value;
				// a mix of 40000 at gain 1 sets gain to about 0.819 and writes 32767.
				for (int i = 0; i < numSamples; i++)
				{
					if (this.gain < 1 && i % 2 == 0)
					{
						this.gain += this.fadeStep;
						if (this.gain > 1)
						{
							this.gain = 1f;
						}
					}

					float scaled = mixBuffer[i] * this.gain;
					if (scaled > 32767F)
					{
						this.gain = 32767F / mixBuffer[i];
						scaled = 32767F;
					}
					else if (scaled < -32768F)
					{
						this.gain = -32768F / mixBuffer[i];
						scaled = -32768F;
					}

					// The cast truncates toward zero before the value becomes a short.
					mixBuffer[i] = (int)scaled;
				}

				for(int i = 0;i < numSamples;i++)
				{
					shortBuffer[i] = (short)(mixBuffer[i]);
				}

				// Values become little-endian bytes, matching both the WAV data layout and the
				// encoder's configured input.
				ByteBuffer pcmBytes = ByteBuffer.allocate(numSamples*2);
				pcmBytes.order(ByteOrder.LITTLE_ENDIAN);
				pcmBytes.asShortBuffer().put(shortBuffer,0,numSamples);

				byte[] buffer = pcmBytes.array();
				try
				{
					switch (this.format)
					{
						case 0://wav
							output.write(buffer);
							break;
						case 1://mp3
							// The chunk is fed to the encoder in pieces of its PCM buffer size,
							// each piece's output written, until an encode call returns no bytes.
							byte[] encBuffer = new byte[encoder.getPCMBufferSize()];
							int toRead = Math.min(encBuffer.length, buffer.length);
							int alreadyRead = 0;
							int encoded;
							//toRead 每次读取固定大小，不足时使用剩余字节数
							encoded = encoder.encodeBuffer(buffer, alreadyRead, toRead, encBuffer);
							while (encoded > 0)
							{
								alreadyRead += toRead;
								toRead = Math.min(encBuffer.length, buffer.length - alreadyRead);
								output.write(encBuffer, 0, encoded);
								encoded = encoder.encodeBuffer(buffer, alreadyRead, toRead, encBuffer);
							}
							break;
					}

					// written advances only after a successful write; an IOException leaves it
					// unchanged and ends the record with what was written, as running out of space
					// does.
					this.written += numSamples;
				}
				catch (IOException e)
				{
					Log.e(this.activity.getPackageName(), "IOException while writing record file");
					tickHandler.removeMessages(0);
					errorHandler.sendEmptyMessage(0);
					this.total = this.written;
					this.cancelled = true;
				}

				// The last chunk of a stopped record, or a failed write that set total, finalizes
				// the file here.
				if (this.total == this.written)
				{
					finishFile();
				}
			}
			else
			{
				tickHandler.removeMessages(0);
				errorHandler.sendEmptyMessage(0);
				// The header takes its sizes from total, so it counts the samples on disk.
				this.total = this.written;
				this.cancelled = true;
				finishFile();
			}
		}
	}


	//writes file header, renames or deletes the record file
	private void finishFile()
	{
		// Closes the stream and encoder, deletes the file when SoundEngine reports an empty
		// recording, otherwise fills the WAV sizes from total and renames the cache file to
		// recordName plus extension; any IOException deletes the file.
		try
		{
			output.close();
			if (format == 1)                                         //close mp3 encoder
			{
				encoder.close();
			}

			if (SoundEngine.isRecordingEmpty())
			{
				file.delete();
				return;
			}
			else
			{                                                               //write file params and header
				if (recordName == null || recordName.isEmpty())
				{
					recordName = Long.toString(System.currentTimeMillis());
				}

				if (format == 0)                                 //write wave headers
				{
					ByteBuffer buffer = ByteBuffer.allocate(4);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					// Data bytes are total values at 2 bytes each, and the RIFF size adds the 36
					// header bytes that follow its field; a total of 88200 gives data size 176400
					// and RIFF size 176436.
					int valueL = this.total * 16 / 8 + 36;

					buffer.putInt(valueL);

					RandomAccessFile rafFile = new RandomAccessFile(file, "rw");
					rafFile.seek(4);
					rafFile.write(buffer.array()); //chunk size

					buffer.clear();
					valueL = this.total * 16 / 8;         //subchunk2 size (data size)
					buffer.putInt(valueL);
					rafFile.seek(40);
					rafFile.write(buffer.array());
					rafFile.close();
				}

				// If renameTo fails, file keeps pointing at the cache path.
				File newName = new File(this.folder + recordName + getExtension());
				if (file.renameTo(newName))
				{
					file = newName;
				}
			}
		}
		catch (IOException e)
		{
			file.delete();
		}

		// Dismisses the saving dialog shown when the name was chosen before mixing caught up.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}


	/**
	 * Returns an empty string for any format other than 0 or 1.
	 */
	private String getExtension()
	{
		String mimeExt = "";
		switch (format)
		{
			case 0: mimeExt = ".wav"; break;
			case 1: mimeExt = ".mp3"; break;
		}

		return mimeExt;
	}


	/**
	 * clips is created by start, so clip calls must come after it; clips keep the order they are
	 * added in, which mixChunk's early stop relies on.
	 */
	void addResource(int resId, int trackId, long startTimeMs, float pitch, boolean looping)
	{
		this.clips.add(new Clip(resId, trackId, startTimeMs, pitch, looping));
	}


	/**
	 * A path that cannot be opened yields no samples, so mixChunk drops the clip on its first
	 * render.
	 */
	void addFile(String path, int trackId, long startTimeMs, float pitch, boolean looping)
	{
		this.clips.add(new Clip(path, trackId, startTimeMs, pitch, looping));
	}


	/**
	 * Attaches a point, its time in samples, to the first listed clip on trackId that has started
	 * by then; the walk ends at the first clip starting later, so a track with no such clip gets
	 * no point.
	 */
	void addVolumeChange(int trackId, long timeMs, float volume)
	{
		timeMs = timeToSamples(timeMs);
		for (int i = 0; i < this.clips.size(); i++)
		{
			Clip clip = this.clips.get(i);
			if (clip.getStartTime() > timeMs)       //clip still hasn't begun
			{
				break;
			}

			if (clip.getTrackId() != trackId)
			{
				continue;
			}

			// Time is stored as a Long and volume as a Float; renderClip unboxes them by those
			// types.
			ArrayMap<String, Object> newPoint = new ArrayMap<String, Object>(2);
			newPoint.put("time", timeMs);
			newPoint.put("vol", volume);
			clip.addEnvelopePoint(newPoint);
			break;
		}
	}


	/**
	 * One scheduled playback of a raw resource or WAV file, with an even start in sample values, a
	 * read rate (pitch), a looping flag and the volume points renderClip applies.
	 */
	private class Clip
	{
		/**
		 * Each point lasts until the next one in the list, so points must be added in time order.
		 */
		private ArrayList<ArrayMap<String, Object>> envelope = new ArrayList<ArrayMap<String, Object>>();
		private long startTime;
		private float pitch;
		private int resId;
		private String path;
		private boolean fromResource;
		private int trackId;
		private boolean looping;


		public Clip(int resId, int trackId, long startTimeMs, float pitch, boolean isLooping)
		{
			this.resId = resId;
			this.fromResource = true;
			configure(trackId, startTimeMs, pitch, isLooping);
		}


		public Clip(String path, int trackId, long startTimeMs, float pitch, boolean isLooping)
		{
			this.path = path;
			this.fromResource = false;
			configure(trackId, startTimeMs, pitch, isLooping);
		}


		/**
		 * The start is made even like the recorder's start, so offsets between them stay on frame
		 * boundaries.
		 */
		private void configure(int trackId, long startTimeMs, float pitch, boolean isLooping)
		{
			this.startTime = (timeToSamples(startTimeMs) & 0x7FFFFFFFFFFFFFFEL);
			this.pitch = pitch;
			this.trackId = trackId;
			this.looping = isLooping;
		}


		void addEnvelopePoint(ArrayMap<String, Object> point)
		{
			this.envelope.add(point);
		}


		ArrayList<ArrayMap<String, Object>> getEnvelope()
		{
			return this.envelope;
		}


		long getStartTime()
		{
			return this.startTime;
		}


		int getResId()
		{
			return this.resId;
		}


		String getPath()
		{
			return this.path;
		}


		public float getPitch()
		{
			return this.pitch;
		}


		int getTrackId()
		{
			return this.trackId;
		}


		boolean isLooping()
		{
			return this.looping;
		}
	}


	//!IMPORTANT: this function should be called from synchronized or single (for this object) threads!
	private int renderClip(Clip clip, int clipShift, int numSamples)
	{

		// readClip takes output values and reads pitch times as many source values, so what is
		// wanted and what was read are counted in source bytes and handed over in output values.
		final int requestedBytes = samplesToBytes(Math.round(numSamples * clip.getPitch()));
		int readBytes = 0;

		// Non-looping clips read once. Looping clips keep reading until requestedBytes are in:
		// each pass turns the bytes already read back into output values to advance clipShift,
		// readClip wraps that shift into the data section, and the new bytes land at offset
		// readBytes.
		do
		{
			if (readBytes != 0)
			{
				Log.e("drumpad", "will loop");
			}

			int readSamples = bytesToSamples(readBytes);

			if (readBytes != readSamples * 2)
			{
				Log.e("drumpad", "loadChunc readSamples convertion gap");
			}

			int readOutput = (int)(readSamples / clip.getPitch());
			int currentReadBytes = readClip(clip, clipShift + readOutput, numSamples - readOutput, readBytes);

			if (readBytes != 0)
			{
				Log.e("drumpad", "was readed bytes " + readBytes);
				Log.e("drumpad", "asked to read " + (requestedBytes - readBytes));
				Log.e("drumpad", "readed now " + currentReadBytes);
			}

			readBytes += currentReadBytes;
		}
		while (clip.isLooping() && readBytes < requestedBytes);

		float pitch = clip.getPitch();

		// Only bytes actually read become source values; the short view's capacity is readBytes/2.
		ByteBuffer bufferB = ByteBuffer.wrap(byteBuffer, 0, readBytes);
		bufferB.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer bufferS = bufferB.asShortBuffer();

		for(int i = 0;i < bufferS.capacity(); i++)
		{
			clipBuffer[i] = 0;
		}

		bufferS.get(clipBuffer,0,bufferS.capacity());

		// Output length is the source length divided by the rate, kept even and capped at
		// numSamples; 17640 source values at pitch 2 give 8820.
		int renderedCount = Math.round(bufferS.capacity() / pitch) & 0xfffffffe;

		if (renderedCount > numSamples)
		{
			renderedCount = numSamples;
		}

		for(int i = 0;i < renderedCount; i++)
		{
			clipSamples[i] = 0;
		}

		for (int i = 0; i < renderedCount-1; i += 2)
		{
			// The clip's pitch acts as a read rate here: output value i takes source value
			// floor(i*pitch), masked even so left and right stay paired. With pitch 2, output
			// values 0, 2, 4 read source values 0, 4, 8.
			int t = (int) Math.floor(i * pitch) & 0xfffffffe;
			clipSamples[i] = clipBuffer[t];
			clipSamples[i + 1] = clipBuffer[t + 1];
		}

		// Each point scales output from its time to the next point's time, or to the block end for
		// the last point; times are made block-relative by subtracting the clip start and
		// clipShift, so start 1000, shift 500 and a point at 2000 give offset 500. Values before
		// the first point stay unscaled.
		ArrayList<ArrayMap<String, Object>> envelope = clip.getEnvelope();
		for (int i = 0; i < envelope.size(); i++)
		{
			ArrayMap<String, Object> currentPoint = envelope.get(i);

			int start = (int)((long)currentPoint.get("time") - clip.getStartTime() - clipShift);

			if (start < 0)
			{
				start = 0;
			}

			if (start >= renderedCount)
			{
				break;
			}

			long end;
			if (i == envelope.size()-1)
			{
				end = renderedCount;
			}
			else
			{
				end = (long)envelope.get(i+1).get("time") - clip.getStartTime() - clipShift;
				if (end > renderedCount)
				{
					end = renderedCount;
				}
			}

			float currentVolume = (float)currentPoint.get("vol");
			for (int j = start; j < end; j++)
			{
				clipSamples[j] = (short)(clipSamples[j]*currentVolume);
			}
		}

		return renderedCount;
	}


	//read clip data to byteBuffer
	private int readClip(Clip clip, int clipShift, int numSamples, int byteIndex)
	{

		// Reads the source bytes for numSamples output values, starting clipShift output values
		// into the clip, into byteBuffer at byteIndex and returns the count; an unopenable clip,
		// an IOException or a non-looping clip past its end gives 0.
		int bytesRead = 0;
		InputStream input;

		if (clip.fromResource)
		{
			input = resources.openRawResource(clip.getResId());
		}
		else
		{
			try
			{
				input = new FileInputStream(clip.getPath());
			}
			catch (FileNotFoundException | NullPointerException e)
			{
				e.printStackTrace();
				return bytesRead;
			}
		}

		float pitch = clip.getPitch();

		try
		{
			// Skips the 12-byte RIFF header and the fmt id, reads the fmt size, then skips the fmt
			// body and the next chunk id; this takes the data chunk to follow fmt directly.
			input.skip(16);

			byte[] intBytes = new byte[4];
			input.read(intBytes, 0, 4);

			ByteBuffer bufferB = ByteBuffer.wrap(intBytes);
			bufferB.order(ByteOrder.LITTLE_ENDIAN);

			input.skip(bufferB.asIntBuffer().get() + 4);

			input.read(intBytes, 0, 4); //next is data size
			bufferB = ByteBuffer.wrap(intBytes);
			bufferB.order(ByteOrder.LITTLE_ENDIAN);
			int dataSectionSize = bufferB.asIntBuffer().get();

			//!REMARKS: need to align the shifts by four bytes.

			int alignedClipShift = Math.round(samplesToBytes(Math.round(clipShift * pitch)) / (float)4) * 4;

			if (alignedClipShift != samplesToBytes(Math.round(clipShift * pitch)))
			{
				Log.e("drumpad", "skipBytes gap");
			}

			// A looping clip wraps the shift into the data, so a pass starting at its end begins
			// again from the start; a non-looping clip past its end returns 0, which ends it in
			// mixChunk.
			if (clip.looping)
			{
				alignedClipShift = alignedClipShift % dataSectionSize;
			}
			else
			{
				if (alignedClipShift >= dataSectionSize)
				{
					input.close();
					return bytesRead;
				}
			}


			input.skip(alignedClipShift);

			// Reads numSamples*pitch values' worth of bytes, cut at the end of the data section,
			// then rounded to whole 4-byte frames.
			int bytesToReadBeforePitch = Math.min(samplesToBytes(Math.round(numSamples * pitch)), dataSectionSize - alignedClipShift);

			bytesToReadBeforePitch = Math.round(bytesToReadBeforePitch / (float)4) * 4;

			if (bytesToReadBeforePitch != Math.min(samplesToBytes(Math.round(pitch*numSamples)), dataSectionSize - alignedClipShift))
			{
				Log.e("drumpad", "bytesToReadBeforePitch gap");
			}

			// The target is zeroed first so a short read leaves silence rather than old data.
			for(int i = 0; i < bytesToReadBeforePitch; i++)
			{
				byteBuffer[byteIndex+i] = 0;
			}

			bytesRead = input.read(byteBuffer, byteIndex,bytesToReadBeforePitch);

			input.close();
		}
		catch (IOException e)
		{
			Log.e("drumpad", "IOException");
			e.printStackTrace();
			bytesRead = 0;
		}

		return bytesRead;
	}


	/**
	 * A sample here is one 16-bit value of one channel, so 2 bytes.
	 */
	private int samplesToBytes(int samples) //converts sample count into bytes
	{
		return 2 * samples;
	}


	private int bytesToSamples(int bytes) //returns bytes converted to samples
	{
		return bytes / 2;
	}


	/**
	 * Converts milliseconds to interleaved stereo values at 44100 Hz: frames are rounded first,
	 * then doubled, so the result is even; 100 ms gives 8820 and 1001 ms gives 88288.
	 */
	private long timeToSamples(long timeMillis)
	{
		double d = 44100L * timeMillis / 1000.000000;
		return Math.round(d) * 2;
	}
}
