/*
 * Wraps a Conference and a Registration behind one object. A caller sets an OnCCIWebRTCEvent
 * listener and then does one of two things: it connects to a conference directly, or it registers
 * and later accepts incoming calls. Most other public methods forward to the current Conference
 * only when one exists. Two inner listener classes pass Conference and Registration callbacks to
 * the caller's listener first, then to their base class. Connecting runs as a chain of callbacks:
 * connect, login, startSession, then media escalation on the self view when a GLSurfaceView was
 * supplied. The self-view box is kept in percent of the video view so taps on it can be detected,
 * and each presentation frame is decoded and drawn on every registered ImageView.
 */
package com.pelmenix.webrtcsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class CCIWebRTCSdk {

	/**
	 * Used to build each Conference, Registration and self-view renderer, so it is held for the
	 * whole life of this object.
	 */
	private Context context = null;
    /**
     * Last presentation frame decoded in onDataVideoFrame; null until the first frame arrives, and
     * getPresentation hands out this same instance.
     */
    private Bitmap presentation = null;
    /**
     * Renderer for the video view; null in the audio-only constructor, in which case connect stops
     * after login and escalateMedia returns -1.
     */
    private VideoRendererPair selfView = null;
    private OnCCIWebRTCEvent eventListener;
    private GLSurfaceView videoView = null;

    /**
     * Null until the first connect and replaced by every later connectToConference call, which is
     * why most forwarding methods check it first.
     */
    private Conference conference = null;
    /**
     * Both listeners are created once per SDK instance and reused for every Conference and
     * Registration it builds.
     */
    private ConferenceEvents conferenceListener = new ConferenceEvents();
    private ConnectionEvents connectionListener = new ConnectionEvents();

    /**
     * Set by register; acceptCall reads its user name to use as the display name.
     */
    private Registration registration = null;

    /**
     * Kept only by setDataRenderView; frames are drawn through dataRenderViews, not through this
     * field.
     */
    private ImageView dataRenderView;
    private List<ImageView> dataRenderViews = new ArrayList<>();

    /**
     * Self-view box in percent of the video view: left 72, top 72, 25 wide, 25 high, so by default
     * it spans 72 to 97 on both axes. moveSelfView updates these values and the touch listener
     * tests taps against them.
     */
    private Integer selfViewX = 72;
    private Integer selfViewY = 72;
    private Integer selfViewWidth = 25;
    private Integer selfViewHeight = 25;
    /**
     * Audio-only choice stored after the last successful login; escalateMedia applies it to the
     * self view again.
     */
    private boolean mediaMode = false;
    /**
     * True while the self view is sized 0 by 0, so taps on its old area are not reported as
     * clicks.
     */
    private boolean selfViewHidden = false;

    /**
     * Each override calls eventListener first, when one is set, and then the ConferenceListener
     * base method, so base behaviour runs whether or not a caller is listening.
     */
    private class ConferenceEvents extends ConferenceListener {

    	@Override
    	public void onDisconnected(String reason) {
    		if (eventListener != null) {
                eventListener.onConferenceDisconnected(reason);
            }
    		super.onDisconnected(reason);
    	}

    	@Override
    	public void onStageUpdate(Participant[] stage) {
    		if (eventListener != null) {
                eventListener.onStageUpdate(stage);
            }
    		super.onStageUpdate(stage);
    	}

    	@Override
    	public void onParticipantAdded(Participant participant) {
    		if (eventListener != null) {
                eventListener.onParticipantAdded(participant);
            }
    		super.onParticipantAdded(participant);
    	}

    	@Override
    	public void onParticipantSyncEnd(Participant[] participants) {
    		if (eventListener != null) {
                eventListener.onParticipantSyncEnd(participants);
            }
    		super.onParticipantSyncEnd(participants);
    	}

    	@Override
    	public void onParticipantRemoved(Participant participant) {
    		if (eventListener != null) {
                eventListener.onParticipantRemoved(participant);
            }
    		super.onParticipantRemoved(participant);
    	}

    	@Override
		public void onParticipantChanged(Participant participant) {
			if (eventListener != null) {
				eventListener.onParticipantChanged(participant);
			}
			super.onParticipantChanged(participant);
		}

		@Override
    	public void onCallDisconnected(UUID callUuid, String reason) {
    		if (eventListener != null) {
                eventListener.onCallDisconnected(callUuid, reason);
            }
    		super.onCallDisconnected(callUuid, reason);
    	}

    	@Override
    	public void onConferenceUpdate(boolean muteAll, boolean lockedState) {
    		if (eventListener != null) {
                eventListener.onConferenceUpdate(muteAll, lockedState);
            }
    		super.onConferenceUpdate(muteAll, lockedState);
    	}

    	@Override
		public void onPostPresentationSuccess() {
			if (eventListener != null) {
				eventListener.onPostPresentationSuccess();
			}
			super.onPostPresentationSuccess();
		}

    	@Override
    	public void onDataVideoEnd() {
    		if (eventListener != null) {
                eventListener.onDataVideoEnd();
            }
    		super.onDataVideoEnd();
    	}

		@Override
		public void onDataVideoBegin(String callUuid) {
			if (eventListener != null) {
				eventListener.onDataVideoBegin(callUuid);
			}
			super.onDataVideoBegin(callUuid);
		}

		@Override
    	public void onDataVideoFrame(String participantUUID) {
            if (eventListener != null) {
                // The participant id is not passed on; the listener only learns that a new frame
                // exists.
                eventListener.onDataVideoFrame();
            }

            // The frame is fetched as JPEG bytes, decoded into presentation and then set on every
            // registered view; null bytes leave the previous frame in place.
            conference.fetchPresentationImage(false, new BytesResultHandler() {
                @Override
                public void onResult(Result result, byte[] jpegBytes) {
                    if (jpegBytes != null) {
                        try {
                            presentation = decodeBitmap(jpegBytes);
                            // The same Bitmap instance goes to every view. A failure on one view
                            // is printed and the loop moves on to the rest.
                            if (dataRenderViews != null) {
                                for (ImageView dataRenderView : dataRenderViews) {
                                    try {
                                        dataRenderView.setImageBitmap(presentation);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The base handler runs for both outcomes, including when no bytes came back.
                    super.onResult(result, jpegBytes);
                }
            });

    		super.onDataVideoFrame(participantUUID);
    	}

		@Override
		public void onPostPresentationFailure() {
			if (eventListener != null) {
				eventListener.onPostPresentationFailure();
			}
			super.onPostPresentationFailure();
		}

		/**
         * 将字节数组解码成bitmap并返回
         *
         * @param bitmapFragment
         * @return bitmap
         */
        private Bitmap decodeBitmap(byte[] bitmapFragment) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, with no downscaling.
            options.inSampleSize = 1;

            InputStream is = new ByteArrayInputStream(bitmapFragment);
            // The SoftReference is read back at once into a strong local, so the caller gets a
            // normally held bitmap. decodeStream yields null for bytes it cannot decode, and null
            // is then returned and stored.
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(
                    BitmapFactory.decodeStream(is, null, options));
            bitmap = softRef.get();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
		public void onConnectionReset() {
            if (eventListener != null) {
                // At conference level a reset reaches the caller as onConferenceDisconnected with
                // reason "connectionReset". The registration-level reset in ConnectionEvents uses
                // onConnectionReset instead.
                eventListener.onConferenceDisconnected("connectionReset");
            }
            super.onConnectionReset();
		}

		@Override
		public void onLayoutUpdated(EnumUtils.LAYOUT_MODE mode) {
			if (eventListener != null) {
                eventListener.onConferenceLayoutUpdated(mode);
            }
			super.onLayoutUpdated(mode);
		}


		@Override
		public void onMessageReceived(String from, String to, String message) {
			if (eventListener != null) {
                eventListener.onMessageRecieved(from, to, message);
            }
			super.onMessageReceived(from, to, message);
		}
    };

    /**
     * Relays registration-level events (connection reset, incoming call, cancelled call) to
     * eventListener and then to the IncomingCallListener base methods.
     */
    private class ConnectionEvents extends IncomingCallListener {

        @Override
        public void onConnectionReset() {
            if (eventListener != null) {
                eventListener.onConnectionReset();
            }

            super.onConnectionReset();
        }

        @Override
        public void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId) {
            if (eventListener != null) {
                // The calluuid and registrationId passed here are the values rejectCall expects;
                // calluuid is also what acceptCall takes.
                eventListener.onIncomingCall(protocol, remote, local, calluuid, registrationId);
            }
            super.onIncomingCall(protocol, remote, local, calluuid, registrationId);
        }

        @Override
        public void onIncomingCallCancelled(JSONObject o) {
            if (eventListener != null) {
                eventListener.onIncomingCallCancelled(o);
            }
            super.onIncomingCallCancelled(o);
        }
    }

    /**视频会议构造函数
     * @param videoView
     */
    public CCIWebRTCSdk(Context context, GLSurfaceView videoView) {
    	this.context = context;
        // With a null view this behaves like the audio-only constructor: there is no self view and
        // no touch listener.
        if (videoView != null) {
            this.videoView = videoView;
            // selfView is bound to this view, and connect escalates media on it after login.
            selfView = VideoRendererPair.create(this.context, this.videoView);
            attachTouchListener(videoView);
        }
    }

    /**语音会议构造函数
     * @param context
     */
    public CCIWebRTCSdk(Context context) {
    	// selfView stays null, so connect ends after login and startSession and never escalates
    	// media.
    	this.context = context;
	}

    /**添加会议事件监听
     * @param listener 事件监听
     */
    public void setEvent(OnCCIWebRTCEvent listener) {
		// The listener may be replaced at any time. Every callback checks it for null, so events
		// before this call reach only the base listener classes.
		eventListener = listener;
	}

	/**断开和MCU的连接
     * @return 结果 0-成功、-1失败
     */
    public int disconnect() {
        // If connect was never called, conference is null. The resulting exception is caught here
        // and -1 is returned. When not logged in, nothing is sent and 0 is returned. A leave is
        // reported as the server reports one, through onDisconnected.
        try {
            if (conference.isLoggedIn()) {
                // Media is torn down before the signalling disconnect is requested.
                conference.disconnectMedia(new ResultHandler());
                conference.disconnect(new ResultHandler());
                // The SDK's own listener is called with an empty reason, so the caller's
                // onConferenceDisconnected fires with "" at once and the base onDisconnected runs
                // too.
                conferenceListener.onDisconnected("");
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

	/**断开和MCU的媒体连接
     * @return 结果 0-成功、-1失败
     */
    public int disconnectMedia() {

        // Only media is dropped; conference stays set, so escalateMedia can later run against the
        // same object.
        if (conference != null) {
            conference.disconnectMedia(new ResultHandler());
            return 0;
        } else {
            return -1;
        }
    }

    /**连接MCU服务器
     * @param domain 连接域名或IP地址
     * @param conference 会议号
     * @param displayname 显示用昵称
     * @return 结果 0-成功、-1失败
     */
    public int connect(String domain, String conference, String displayname) {
    	// audioOnly defaults to false.
    	return connect(domain, conference, displayname, false);
    }

    /**连接MCU服务器
     * @param domain 连接域名或IP地址
     * @param conference 会议号
     * @param displayname 显示用昵称
     * @param audioOnly 是否语音会议
     * @return 结果 0-成功、-1失败
     */
    public int connect(String domain, String conference, String displayname, boolean audioOnly) {
    	// Direct connects log in with a null PIN; acceptCall is the path that supplies one.
    	return connectToConference(domain, conference,displayname, null, audioOnly);
    }

    /**
     * Returns 0 as soon as the connect request is issued, and reports the real outcome later
     * through onConferenceConnected, onConferenceMediaConnected or onConferenceFailure. It returns
     * -1 only when something throws synchronously, such as a domain that is not valid URI syntax.
     */
    private int connectToConference(String domain, String conference, String displayname, final String pin, final boolean audioOnly) {
        try {
        	// domain must parse as a URI; acceptCall passes a call UUID here.
        	URI uri = new URI(domain);
        	this.conference = new Conference(context, displayname, uri, conference);

    		// The listener is attached before connect so that events raised during connecting
    		// reach ConferenceEvents.
    		this.conference.setListener(conferenceListener);
			this.conference.connect(new ResultHandler() {
				@Override
				public void onResult(Result result) {
					if (result == Result.Ok) {
						CCIWebRTCSdk.this.conference.login(pin, new ResultHandler() {
			                @Override
			                public void onResult(Result result) {
			                	super.onResult(result);

			                	if (result == Result.Ok) {
			                		// The session is started before onConferenceConnected is
			                		// reported, so the caller sees connected only after
			                		// startSession has run.
			                		CCIWebRTCSdk.this.conference.startSession();
			                        if (eventListener != null) {
			                            eventListener.onConferenceConnected();
			                        }

			                        // mediaMode changes only after a successful login, so an
			                        // escalateMedia call before then uses the previous value,
			                        // which starts as false.
			                        mediaMode = audioOnly;
			            			if (selfView != null) {
			            				selfView.setAudioOnly(mediaMode);
			            				CCIWebRTCSdk.this.conference.escalateMedia(selfView, new ResultHandler() {
			            					@Override
			            					public void onResult(Result result) {
			            						super.onResult(result);

			            						if (result == Result.Ok) {
			            							if (eventListener != null) {
			                                            eventListener.onConferenceMediaConnected();
			                                        }
			            						} else {
			            							// Failure codes are 63000 plus the Result's ordinal;
			            							// a Result at ordinal 3, for example, gives 63003.
			            							// The connect, login and media steps all use the
			            							// same mapping, so the code alone does not show
			            							// which step failed.
			            							int errorCode = 63000+result.ordinal();
			            							if (eventListener != null) {
			                                            eventListener.onConferenceFailure(errorCode);
			                                        }
			            						}
			            					}
										});
			            			}
			                	} else {
			                		int errorCode = 63000+result.ordinal();
			            			if (eventListener != null) {
			                            eventListener.onConferenceFailure(errorCode);
			                        }
			                	}
			                }
			            });
					} else {
						int errorCode = 63000+result.ordinal();
            			if (eventListener != null) {
                            eventListener.onConferenceFailure(errorCode);
                        }
					}

					// The base handler runs after the branch for both outcomes.
					super.onResult(result);
				}
			});

			return 0;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return -1;
        }
    }

    /**建立媒体连接
     * @return 结果 0-成功、-1失败
     */
    public int escalateMedia() {
        // A self view is needed. The audio-only choice comes from mediaMode, set at the last
        // successful login, not from a parameter.
        if (selfView != null) {
            selfView.setAudioOnly(mediaMode);
            conference.escalateMedia(selfView, new ResultHandler() {
                @Override
                public void onResult(Result result) {
                    super.onResult(result);

                    if (result == Result.Ok) {
                        if (eventListener != null) {
                            eventListener.onConferenceMediaConnected();
                        }
                    } else {
                        // Same 63000-plus-ordinal mapping as in connectToConference.
                        int errorCode = 63000+result.ordinal();
                        if (eventListener != null) {
                            eventListener.onConferenceFailure(errorCode);
                        }
                    }
                }
            });
            return 0;
        } else {
            return -1;
        }
    }

   	/**
   	 * Tap coordinates are turned into whole percents of the view size by integer division. A tap
   	 * at x=900 on a 1080-pixel-wide view gives 900*100/1080 = 83, which is inside the default
   	 * 72..97 band. All comparisons are strict, so a tap that lands exactly on an edge percent
   	 * counts as outside.
   	 */
   	private void attachTouchListener(GLSurfaceView glSurfaceView) {
       	if (glSurfaceView != null) {
       		glSurfaceView.setOnTouchListener(new View.OnTouchListener() {

         	    @Override
         	    public boolean onTouch(View v, MotionEvent event) {
         	        switch (event.getAction()) {
         	            case MotionEvent.ACTION_DOWN:
         	            {
         	                int x = (int) event.getX();
         	                int y = (int) event.getY();
         	                int xPercent = x*100/glSurfaceView.getWidth();
         	                int yPercent = y*100/glSurfaceView.getHeight();

         	                if (!selfViewHidden && xPercent > selfViewX && (selfViewWidth+selfViewX) > xPercent && yPercent > selfViewY && (selfViewHeight+selfViewY) > yPercent) {
         	                	if (eventListener != null) {
                                    eventListener.onSelfVideoClicked();
                                }
         	                }
         	            }
         	            break;
         	        }

         	        // Returning false leaves the event unconsumed, so the view's own touch
         	        // handling still runs.
         	        return false;
         	    }
        	});
       	}
    }

    /**注册到服务器
     * @param domain 服务器域名或IP地址
     * @param username 用户名
     * @param password 密码
     */
    public void register(String domain, String username, String password) {
	    // Chain of steps: connect, then register, then startSession, then report onRegistered.
	    // A failed connect, a non-Ok register result or a thrown exception reports
	    // onRegisterfailure.
	    try {
	    	// A new Registration replaces any previous one, which is released first. acceptCall
	    	// reads its user name.
	    	unregister();
	    	// The listener is attached before connect, so incoming-call events reach
	    	// ConnectionEvents.
	    	registration = new Registration(context, username, password, domain);

			registration.setListener(connectionListener);
			registration.connect(new ResultHandler() {
				@Override
				public void onResult(Result result) {
					try {
						if (result == Result.Ok) {
			                registration.register(new ResultHandler() {
								@Override
								public void onResult(Result result) {
									super.onResult(result);

									if (result == Result.Ok) {
										// The session is started before onRegistered is reported.
										registration.startSession();
				                        if (eventListener != null) {
				                            eventListener.onRegistered();
				                        }
									} else if (eventListener != null) {
										eventListener.onRegisterfailure();
									}
								}
			                });
						} else if (eventListener != null) {
							eventListener.onRegisterfailure();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (eventListener != null) {
							eventListener.onRegisterfailure();
						}
					}
				}
			});
        } catch(Exception ex) {
            // An exception thrown before the connect callback runs is only printed; no
            // onRegisterfailure is sent for it.
            ex.printStackTrace();
        }
    }

    /**取消注册
     */
    public void unregister() {
    	// The releaseToken result is ignored, and the registration field is not cleared, so
    	// rejectCall and acceptCall still use this object afterwards.
    	if (registration != null) {
			registration.releaseToken(new ResultHandler(){
				@Override
				public void onResult(Result result) {
				}
			});
    	}
    }

    /** 拒绝来电
     */
    public void rejectCall(String callId, String registrationId) {
        // Does nothing without a registration; the reject result is discarded.
        if (registration != null) {
            ResultHandler resultHandler = new ResultHandler() {
                @Override
                public void onResult(Result result) {

                }
            };

            registration.rejectCall(callId, registrationId, resultHandler);
        }
    }

    /**接听呼叫
     * @param callUUID 被接听呼叫的uuid
     * @param pin 会议密码
     */
    public void acceptCall(String callUUID, String pin) {
        // audioOnly defaults to false.
        acceptCall(callUUID, pin, false);
    }

    /**接听呼叫
     * @param callUUID 被接听呼叫的uuid
     * @param pin 会议密码
     * @param audioOnly 是否为语音会议
     */
    public void acceptCall(String callUUID, String pin, Boolean audioOnly) {
        // An empty or null pin makes this do nothing. Otherwise the call UUID is used as the
        // conference domain URI, the alias is empty, and the registered user name becomes the
        // display name.
        if (!TextUtils.isEmpty(pin))
            connectToConference(callUUID, "", registration.getUsername(), pin, audioOnly);
    }

    /**拨打电话
     * @param callUUID 被呼叫终端ID
     * @param displayname 被呼叫终端显示别名
     */
    public void callParticipant(String callUUID, String displayname) {
    	if (conference != null) {
    		// A null or empty display name becomes "guest", and the protocol is always "sip".
    		if ("".equals(displayname) || displayname == null) {
    			displayname = "guest";
    		}
    		conference.callParticipant("sip", callUUID, displayname, new ResultHandler());
    	}
    }

    /**拨打电话
     * @param callUUID 被呼叫终端ID
     * @param displayname 被呼叫终端显示别名
     */
    public void callParticipantEx(String callUUID, String displayname) {
    	if (conference != null) {
    		if ("".equals(displayname) || displayname == null) {
    			displayname = "guest";
    		}
    		// Same defaults as callParticipant, sent through callParticipantEx.
    		conference.callParticipantEx("sip", callUUID, displayname, new ResultHandler());
    	}
    }

    /**断开一个参会者
     * @param participant 需要断开的参会者對像
     */
    public void disconnectParticipant(final Participant participant) {
        // This and the participant controls below send their request with a default ResultHandler
        // and return nothing; without a conference they do nothing.
        if (conference != null) {
        	conference.disconnectParticipant(participant, new ResultHandler());
        }
    }

    /**静音一个参会者
     * @param participant 需要静音的参会者對像
     */
    public void muteParticipant(final Participant participant) {
        if (conference != null) {
        	conference.muteParticipant(participant, new ResultHandler());
    	}
    }

    /**取消静音一个参会者
     * @param participant 需要取消静音的参会者對像
     */
    public void unmuteParticipant(final Participant participant) {
        if (conference != null) {
        	conference.unmuteParticipant(participant, new ResultHandler());
    	}
    }

    /**解锁一个参会者
     * @param participant 需要解锁的参会者對像
     */
    public void unlockParticipant(final Participant participant) {
        if (conference != null) {
        	conference.unlockParticipant(participant, new ResultHandler());
    	}
    }

    /**设置参会者角色
     * @param participant 需要设置角色的参会者對像
     * @param role 需要设置的角色
     */
    public void setParticipantRole(final Participant participant, final String role) {
        if (conference != null) {
        	conference.setParticipantRole(participant, role, new ResultHandler());
    	}
    }

    /**设置参会者为颐焦点参会者
     * @param participant 需要设置为颐焦点的参会者對像
     * @param on 是否设置为焦点参会者
     */
    public void setParticipantSpotlight(final Participant participant, final boolean on) {
        if (conference != null) {
        	conference.setParticipantSpotlight(participant, on, new ResultHandler());
    	}
    }

    /**允许识图接收演示内容
     * @param participant 需要允许识图接收演示内容的参会者對像
     */
    public void allowRxPresentationParticipant(final Participant participant) {
        if (conference != null) {
        	conference.allowRxPresentation(participant, new ResultHandler());
    	}
    }

    /**禁止识图接收演示内容
     * @param participant 需要禁止识图接收演示内容的参会者對像
     */
    public void denyRxPresentationParticipant(final Participant participant) {
        if (conference != null) {
        	conference.denyRxPresentation(participant, new ResultHandler());
    	}
    }

    public void transferParticipant(final Participant participant, final String uri, final String protocol, final String role) {
    	// Passes uri, protocol and role through unchanged for the conference to act on.
    	if (conference != null) {
        	conference.transferParticipant(participant, uri, protocol, role, new ResultHandler());
    	}
    }

    /**静音所有参会者
     */
    public void muteAllGuest() {
        if (conference != null) {
        	conference.muteAllGuests(new ResultHandler());
    	}
    }

    /**取消静音所有参会者
     */
    public void unmuteAllGuest() {
        if (conference != null) {
        	conference.unmuteAllGuests(new ResultHandler());
    	}
    }

    /**锁定会议
     */
    public void lockConference() {
        if (conference != null) {
        	// The empty anonymous subclass behaves like a plain ResultHandler.
        	conference.lock(new ResultHandler() {
        	});
    	}
    }

    /**解锁会议
     */
    public void unlockConference() {
        if (conference != null) {
        	conference.unlock(new ResultHandler() {
        	});
    	}
    }

    /**开始会议
     */
    public void startConference() {
        if (conference != null) {
        	conference.startConference(new ResultHandler());
    	}
    }

    /**结束会议
     */
    public void endConference() {
    	if (conference != null) {
			conference.endConference(new ResultHandler() {

			});
		}
    }

    /**开启演示内容
     * @param image 演示内容的位图
     */
    public void postPresentation(Bitmap image) {
		if (conference != null) {
			// Sends the bitmap through postPresentationImage; postPresentationNoResize is the
			// variant that skips resizing.
			conference.postPresentationImage(image, new ResultHandler());
		}
    }

    /**开启演示内容不压缩
     * @param image 演示内容的位图
     */
    public void postPresentationNoResize(Bitmap image) {
        if (conference != null) {
            conference.postPresentationNoResize(image, new ResultHandler());
        }
    }

    /**开启演示内容
     * @param path 演示内容的文件路径
     * @throws FileNotFoundException
     */
    public void postPresentation(String path) throws FileNotFoundException {
        if (conference != null) {
            // The path is not checked here; without a conference it is ignored entirely.
            File presentationFile = new File(path);
            conference.postPresentationFile(presentationFile, new ResultHandler());
        }
    }

    /**关闭演示内容
     */
    public void stopSharePresentation() {
        if (conference != null) {
        	conference.stopPresentation(new ResultHandler());
    	}
    }

    /**发送DTMF
     * @param dtmf 需要发送DTMF的内容
     * @param participant 需要发送DTMF的目标参会者對像
     */
    public void sendDTMF(String dtmf, Participant participant) {
        if (conference != null) {
        	conference.sendDtmf(dtmf, participant, new ResultHandler());
    	}
    }

    /**静音/去除静音自己的麦克风和扬声器
     * @param mute 是否静音
     * @return 结果true-成功、false-失败
     */
    public boolean muteSelfAudio(boolean mute) {
        // The non-short-circuit & runs both mute calls even when the first one fails. The result
        // is true only when both read back the requested state.
        return muteSelfMicPhone(mute) & muteSelfSpeaker(mute);
    }

    /**静音/去除静音自己的麦克风
     * @param mute 是否静音
     * @return 结果true-成功、false-失败
     */
    public boolean muteSelfMicPhone(boolean mute) {
        boolean ret = false;
        // Call only after connect, since conference is read without a null check. Success means
        // logged in and the read-back mute state equals the request.
        if (conference.isLoggedIn()) {
			conference.muteMicrophone(Boolean.valueOf(mute));
			if (conference.isMicrophoneMuted().booleanValue() == mute)
				ret = true;
		}
        return ret;

    }

    /**静音/去除静音自己的扬声器
     * @param mute 是否静音
     * @return 结果true-成功、false-失败
     */
    public boolean muteSelfSpeaker(boolean mute) {
        boolean ret = false;
        if (conference.isLoggedIn()) {
			conference.muteSpeaker(Boolean.valueOf(mute));
			if (conference.isSpeakerMuted().booleanValue() == mute)
				ret = true;
		} else {
		    // Only the speaker variant logs the not-logged-in case.
		    Logger.debug("CCIWebRTC SDK", "mConference is not login");
        }

        return ret;
    }

    /**关闭/开启自己的视频
     * @param pause 是否关闭视频
     * @return 结果true-成功、false-失败
     */
    public boolean muteSelfVideo(boolean pause) {
        boolean ret = false;
        if (conference.isLoggedIn()) {
			conference.muteVideo(Boolean.valueOf(pause));
			if (conference.isVideoMuted().booleanValue() == pause)
				ret = true;

		}

        return ret;
    }

    /**切换前置/后置摄像头
     * @return 结果 true 切换成功，false 切换失败
     */
    public boolean switchCamera() {
        boolean ret = false;
        if (conference.isLoggedIn()) {
			// Returns true once the switch is requested; the switch result itself is not reported.
			conference.switchCamera(new ResultHandler());
			ret = true;
		}
        return ret;
    }

    /**切换自己的视频会议模式/音频会议模式
     * @param audioOnly 是否语音会议
     */
    public void switchMediaMode(final boolean audioOnly) {
    	if (conference != null) {
    		// The caller gets the outcome together with the requested mode. The mediaMode field is
    		// not changed, so a later escalateMedia still applies the mode chosen at connect.
    		conference.switchMediaMode(audioOnly, new ResultHandler() {
    			@Override
    			public void onResult(Result result) {
    				super.onResult(result);

    				if (eventListener != null) {
    					eventListener.onConferenceSwitchMediaStatus(result==Result.Ok, audioOnly);
                    }
    			}
    		});
    	}
    }

    /**发送消息
     * @param msg 消息内容
     * @return 结果0-成功、-1失败
     */
    public int sendMessage(String msg) {
        int ret = 0;
        // 0 means the message was handed to the conference while logged in, not that it was
        // delivered.
        if (conference.isLoggedIn())
            conference.sendMessage(msg, new ResultHandler());
        else
            ret = -1;

        return ret;
    }

    /**开始共享屏幕
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScreenShare(Context context) {
    	if (conference == null) return;

        // Starts capture only when no capture activity exists, so a second call while one is
        // running does nothing.
        if (ScreenCaptureActivity.getInstance() == null) {
            Intent i = new Intent(context, ScreenCaptureActivity.class);
            context.startActivity(i);

            // After the delay the runnable looks the activity up once; if it is not up by then, no
            // frame listener is attached and no frames are posted.
            Runnable runnable = new Runnable() {

            	@Override
                public void run() {
                	ScreenCaptureActivity activity = ScreenCaptureActivity.getInstance();
                    if (activity == null) return;
                    activity.setFrameListener(new ScreenCapturer.FrameListener() {

                    	@Override
                        public void onFrame(Bitmap bitmap) {
                            // Each captured frame is posted and then recycled as soon as
                            // postPresentation returns.
                            postPresentation(bitmap);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                    });
                }
            };
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(runnable,1000);
        }
    }

    /**结束共享屏幕
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScreenShare() {
    	if (conference != null) {
    		// The presentation is stopped first, then the capture activity is finished if it still
    		// exists.
    		conference.stopPresentation(new ResultHandler());

            ScreenCaptureActivity activity = ScreenCaptureActivity.getInstance();
            if (activity != null) {
            	activity.finish();
            }
    	}
    }

    /** get incoming/current connected audio-only calling status.
     * @return audio-only calling status.
     */
    public boolean isAudioOnly() {
    	if (conference != null) {
    		return conference.isAudioOnly();
    	}

    	return false;
    }

    /** get all guest is mute or not.
     * @return all guest is mute or not.
     */
    public boolean isAllGuestMuted() {
        if (conference != null) {
            return conference.isAllGuestMuted();
        }

        return false;
    }

    /** get login status.
     * @return login status.
     */
    public boolean isLoggedIn() {
    	if (conference != null) {
    		return conference.isLoggedIn();
    	}

    	return false;
    }

    /** get conference id
     * @return conference id.
     */
    public String getConference() { return conference != null?conference.getConferenceAlias().split("@")[0]:""; }

    /** get domain address
     * @return domain address.
     */
    public String getDomain() { return conference != null?conference.getConferenceAlias().split("@")[1]:""; }

    /** get SDK version number.
     * @return sdk version number.
     */
    public String getVersion() {
    	String version = "1.4.20190219.0";

    	return version;
    }

    /** get guest lock status.
     * @return guest lock status.
     */
    public boolean isLocked() {
        if (conference != null) {
            return conference.isLocked();
        }

        return false;
    }

    /** get the call status.
     * @return is guest calling or not.
     */
    public boolean isCallActive() {
        if (conference != null) {
            return conference.isCallActive();
        }

        return false;
    }

    /** get all the participants(conference).
     * @return participants list.
     */
    public Participant[] getParticipants() {
    	// Returns null rather than an empty array when no conference exists.
    	if (conference != null)
    		return conference.getParticipants();
    	else
    		return null;
    }

    /** get snapshot form video-conference data stream, save it to the designated save path.
     * @param path saved path.
     * @param filename saved file name.
     */
    public void saveSnapshot(String path, String filename) {
    	// Captures the GLSurfaceView into a bitmap, saves it, then recycles it; any failure is
    	// only printed.
    	if (videoView != null) {
    		try {
    			Bitmap bitmap = ImageCompressUtil.captureView(videoView);
    			ImageCompressUtil.saveBitmap(bitmap, path, filename);

    			bitmap.recycle();
    			bitmap = null;
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    }

    public UUID getUUID() {
    	// null unless a conference exists and is logged in.
    	return conference != null&&conference.isLoggedIn()?conference.getUUID():null;
    }

    /** get presentation image.
     * @return bitmap of presentation image.
     */
    public Bitmap getPresentation() {
    	// The same instance is shared with the data render views.
    	return presentation;
    }

    /** move video view, include size and position.
     * @param x new horizon position (the base is left).
     * @param y new vertical position (the base is top).
     * @param width new self view width.
     * @param height new self view height.
     */
    public void moveSelfView(Integer x, Integer y, Integer width, Integer height) {
    	if (selfView != null) {
    		// The renderer gets the new box first; the stored percentages then follow so that tap
    		// detection matches it.
    		selfView.updatePipLayout(x, y, width, height);

            selfViewX = x;
            selfViewY = y;
            // Size is stored only when both sides are positive. Passing 0 by 0 keeps the old size
            // so closeSelfView(false) can restore it, while x and y are still overwritten.
            if (width>0&&height>0) {
            	selfViewWidth = width;
            	selfViewHeight = height;
            }
            // Only exactly 0 by 0 counts as hidden; 0 by 10, for example, neither stores a size
            // nor hides the view.
            selfViewHidden = width==0&&height==0;
    	}
    }

    /** close or resume self video view.
     * @param close true close, false resume.
     */
    public void closeSelfView(boolean close) {
    	if (selfView != null) {
    		if (close) {
    			// Hides the view by sizing it 0 by 0 and keeps the stored box for the restore
    			// below.
    			selfView.updatePipLayout(0, 0, 0, 0);
    			selfViewHidden = true;
    		} else {
    			selfView.updatePipLayout(selfViewX, selfViewY, selfViewWidth, selfViewHeight);
    			selfViewHidden = false;
    		}
    	}
    }

    /** get call stats.
     * @param callback stats callback handle.
     */
    public void getCallStats(ConnectionStatsCallBack callback) {
    	if (conference != null) {
    		conference.getCallStats(callback);
    	} else if (callback != null) {
			// Without a conference the callback fails immediately, if one was given.
			callback.onFailure("no conference here!");
		}
    }

    /** get service type.
     * @return service type.
     */
    public String getServiceType() {
    	return conference != null?conference.getServiceType():"";
    }

    /** override video layout.
     * @param mode new layout mode.
     * @param override if need override.
     */
    public void overrideLayout(EnumUtils.LAYOUT_MODE mode, boolean override) {
    	if (conference != null) {
    		conference.overrideLayout(mode, override, new ResultHandler());
    	}
    }

	public void setDataRenderView(ImageView dataRenderView) {
    	// Replaces every registered view with this one; null leaves no views registered.
    	dataRenderViews.clear();
    	if (dataRenderView != null) {
        	this.dataRenderView = dataRenderView;
            dataRenderViews.add(dataRenderView);
    	} else {
    		this.dataRenderView = null;
    	}
    }

    public void addToDataRenderViews(ImageView dataRenderView) {
        if (dataRenderView != null) {
            // Duplicates are not filtered, so a view added twice is set twice per frame.
            dataRenderViews.add(dataRenderView);
        }
    }

    public void removeFromDataRenderViews(ImageView dataRenderView) {
        if (dataRenderView != null) {
            // List.remove drops only the first matching entry.
            dataRenderViews.remove(dataRenderView);
        }
    }

    public void clearDataRenderViews() {
        if (dataRenderViews != null) {
            dataRenderViews.clear();
        }
    }

	public void setVideoView(GLSurfaceView videoView) {
		// A non-null view gets a fresh renderer and touch listener, and later escalateMedia calls
		// use it. Null drops both, after which escalateMedia returns -1.
		if (videoView != null) {
			this.videoView = videoView;
			if (selfView != null) {
				selfView = null;
			}
			selfView = VideoRendererPair.create(context, this.videoView);
			attachTouchListener(this.videoView);
		} else {
			this.videoView = null;
			selfView = null;
		}
	}

}
