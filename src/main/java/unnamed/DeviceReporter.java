/*
 * Collects a device capability report and posts it over HTTP: run first fetches a job list, then
 * records memory figures, a one-second loop count, display and canvas sizes, a fixed set of API
 * probes and the results of each fetched job, and finally uploads everything. Every entry is a
 * ReportItem name/value pair held in a static vector that all instances share and nothing clears.
 * fetchJobs also sets hid, persisting it through saveHid and reading it back through loadHid.
 * encodePayload prepends identity headers and masks the bytes before upload sends them, and the
 * outcome is left in the static status string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DeviceReporter implements Runnable  {
        /**
         * Low 8 bits of the clock at class load, so 0 to 255; it masks the uploaded payload and
         * also fills the low byte of mbzVersion.
         */
        public static final int xorKey = (int)System.currentTimeMillis() & 0xFF;
        /**
         * The constant's low byte is zero, so OR-ing copies xorKey there unchanged: a key of 0x2A
         * gives 0x0104032A, and the key can be read back from the low byte of this value.
         */
        public static final int mbzVersion = 0x01040300 | xorKey;
        /**
         * Stays null until a step records an error text; run sets it to OK only if it is still
         * null after upload.
         */
        public static String status = null;
        /**
         * Static, so items from every instance and every run accumulate here; encodePayload also
         * inserts its header items into this same vector.
         */
        private static Vector reportItems = new Vector();
        private static Canvas canvas = null;
        private static MIDlet midlet = null;
        private static boolean fullScreen = false;
        /**
         * These fields are static although the constructor assigns them through this, so each new
         * instance overwrites the values every other instance sees.
         */
        private static String company = null;
        private static String appName = null;
        private static String appVersion = null;
	private String baseUrl = "http://devicereport.example";
	/**
	 * This initial value is not read: fetchJobs builds its own address and upload overwrites this
	 * field with the upload address.
	 */
	private String url = baseUrl + "/jobs.php";
	private String uid = null;
        /**
         * Set by fetchJobs from the record store or the server reply; if neither succeeds it stays
         * null and is sent as the text null.
         */
        private String hid = null;


        /**
         * Adds the three App items at once, so they precede everything run collects; string
         * concatenation turns a null argument into the text null.
         */
        public DeviceReporter(String company,String appName,String appVersion,
                String uid,MIDlet midlet,Canvas canvas,boolean fullScreen) {
                this.company = company;
                this.appName = appName;
                this.appVersion = appVersion;
                reportItems.addElement(new ReportItem("App.company",""+company));
                reportItems.addElement(new ReportItem("App.name",""+appName));
                reportItems.addElement(new ReportItem("App.version",""+appVersion));
		this.canvas = canvas;
		this.midlet = midlet;
		this.fullScreen = fullScreen;
		this.uid = uid;
        }

	/**
	 * Steps run in a fixed order: jobs are fetched first because their commands run in step 4, and
	 * upload comes last because encodePayload consumes the complete item list. A failed fetch only
	 * leaves the job list empty, so the local probes still run.
	 */
	public final void run() {
                Vector jobs = new Vector();

                // 0 - Fetch (jobs)
                
                Vector commands = fetchJobs(jobs,this);
				
				// 1 - runtime metadata 

                System.gc(); // make sure memory stats are meaningful 
                reportItems.addElement(new ReportItem("Runtime.totalMemory",""+Runtime.getRuntime().totalMemory()));
                reportItems.addElement(new ReportItem("Runtime.freeMemory",""+Runtime.getRuntime().freeMemory()));
                
				// 2 - very simple CPU test -> integer

				int cpuTestLoopCount = 1000000000;
				// Counts loop passes until just over 1000 ms have passed, capped at
				// cpuTestLoopCount; each pass includes a clock call, so the figure counts clock
				// calls plus increments per second.
				int iCPUInt = 0;
				long start;
				start = System.currentTimeMillis();

                for (int i=0; i<cpuTestLoopCount; i++) {
                        if ((System.currentTimeMillis()-start)>1000 /* ms */) {
                                break; // a bit longer than a second should be ok
                        }
                        iCPUInt++;
                }
                reportItems.addElement(new ReportItem("Runtime.CPUInt",""+iCPUInt));

				// 3 - device display metadata 
				
				Display display = Display.getDisplay(midlet);
                reportItems.addElement(new ReportItem("Screen.isColor",""+display.isColor()));
                reportItems.addElement(new ReportItem("Screen.numColors",""+display.numColors()));
                try {
                // Wrapped on its own so a display that throws here loses only this one item.
                reportItems.addElement(new ReportItem("Screen.numAlphaLevels",""+display.numAlphaLevels()));
                } catch (Exception ignore) {}

				try {
				// Canvas size is measured twice, first in normal mode and then in full-screen
				// mode, giving the usable area and the whole screen as separate items.
				canvas.setFullScreenMode(false);
				} catch (Exception ignore) {}
                reportItems.addElement(new ReportItem("Screen.Canvas.Width",""+
                        canvas.getWidth()
                ));
                reportItems.addElement(new ReportItem("Screen.Canvas.Height",""+
                        canvas.getHeight()
                ));
				try {canvas.setFullScreenMode(true);} catch (Exception ignore) {}
                reportItems.addElement(new ReportItem("Screen.Width",""+
                        canvas.getWidth()
                ));
                reportItems.addElement(new ReportItem("Screen.Height",""+
                        canvas.getHeight()
                ));
				// if device is not in full screen mode at this point switch back
				if (!fullScreen) {
						try {
						canvas.setFullScreenMode(false); 
						} catch (Exception ignore) {}
				} 

				// 4 - system properties
				collectCapabilities();

				// Each job string starts with a tag character: 'j' is "j<number>-<class>", 'p' is
				// a system property name, and 'c' is a class name to probe. An empty job (jobs text
				// ending with or doubling a separator) is skipped.
				int sz = commands.size();
				for (int i=0; i<sz; i++) {
						String s = null;
                        String exc = null;
						if ((s = (String)commands.elementAt(i)).length() == 0)
								continue;
						switch (s.charAt(0)) {
								case 'j':
										try {
												// For job j75-a.b.C the number is 75 and the item is
												// JSR.75 with TRUE, or FALSE plus the exception text
												// if the class cannot be loaded. A job with no
												// hyphen makes substring throw; the outer catch only
												// prints it and no item is added.
												int iSep = s.indexOf("-");
												String shortJSRnumber = s.substring(1,iSep);
												String JSRClassName = s.substring(iSep+1);
												// test existence of related class
                                                try {
                                                        Class.forName(JSRClassName);
                                                        exc = "TRUE";
                                                } catch (Exception e) {
                                                        exc = "FALSE"+"|"+e;
                                                }
												reportItems.addElement(
                                                    new ReportItem("JSR."+shortJSRnumber,exc)
                                                );
										} catch (Exception e) {
												System.out.println("Exception JSR:"+e);
										}
										break;
								case 'p':
										// A property that is not set gives null, which
										// ReportItem.encode writes as the text null.
										String propName = s.substring(1);
                                        String propValue = System.getProperty(propName);
                                        reportItems.addElement(
                                            new ReportItem("MEPROP."+propName,propValue)
                                        );
										break;
								case 'c':
										// A class probe uses the full class name as its item name,
										// with no prefix.
										String className = s.substring(1);
										exc = null;
										try {
												Class.forName(className);
                                                exc = "TRUE";
										} catch (Exception e) {
												exc = "FALSE"+"|"+e;
                                        }
                                        reportItems.addElement(
                                            new ReportItem(className,exc)
                                        );
										break;

						}
				}
				// 5 - upload (uid, metadata)
				try {
                    // upload reports its failures through status and returns instead of throwing,
                    // so this catch only sees unexpected errors; the reply body it returns on
                    // success is not used here.
                    upload(reportItems,this);
                    if (status==null)
                        status="OK";
                } catch (Exception e) {
                    status="KO:"+e;
                }
		}

        /**
         * Appends fixed capability items: three MIDP profile flags from the profiles property,
         * then class-loading probes and property-presence checks, each recorded as TRUE or FALSE;
         * the HTTPS probe alone appends the exception text after FALSE.
         */
        private static void collectCapabilities() { 
                String exc = null;
                
				String curProp = System.getProperty("microedition.profiles");
				// Each profile is tested on its own, so a device listing both MIDP-1.0 and
				// MIDP-2.0 gets TRUE for both items.
				if (curProp.indexOf("MIDP-1.0")>=0) {
                    exc = "TRUE";
                } else {
                    exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.037",exc)
                );
				if (curProp.indexOf("MIDP-2.0")>=0) {
                    exc = "TRUE";
                } else {
                    exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.118",exc)
                );
				if (curProp.indexOf("MIDP-3.0")>=0) {
                    exc = "TRUE";
                } else {
                    exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.271",exc)
                );
                try {
                        Class.forName("javax.microedition.io.SocketConnection");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("TCP",exc)
                );
                try {
                        Class.forName("javax.microedition.io.UDPDatagramConnection");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("UDP",exc)
                );
                try {
                        Class.forName("javax.microedition.io.HttpsConnection");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE"+"|"+e;
                }
                reportItems.addElement(
                    new ReportItem("HTTPS",exc)
                );
                try {
                        Class.forName("javax.microedition.pim.PIM");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.075",exc)
                );
                try {
                        Class.forName("javax.wireless.messaging.MessageConnection");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.120",exc)
                );
                // Support here is judged by a system property being set, not by loading a class.
                if (System.getProperty("wireless.messaging.mms.mmsc")!=null) {
                        exc = "TRUE";
                } else {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.205",exc)
                );
                try {
                        Class.forName("javax.microedition.media.Manager");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.135",exc)
                );
                try {
                        Class.forName("javax.bluetooth.LocalDevice");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.082",exc)
                );

                try
                    {
                    Class.forName("java.security.KeyFactory");
                    exc = "TRUE";
                    }
                catch (Exception e)
                    {
                    exc = "FALSE";
                    }
                reportItems.addElement(
                    new ReportItem("JSR.177", exc)
                );
                try {
					// The TRUE item is added before the property table is read, so if reading it
					// throws, the catch adds a FALSE item as well and both end up in the report.
					Class.forName("javax.microedition.m3g.Graphics3D");
					reportItems.addElement(
						new ReportItem("JSR.184", "TRUE")
					);
					Hashtable params = Graphics3D.getProperties();
					Enumeration keys = params.keys();
					while(keys.hasMoreElements()) {
						// Each key is cast to String and reported as JSR.184.<key>; Hashtable
						// enumeration order is not fixed, so item order can vary between runs.
						String key=(String)keys.nextElement();
						reportItems.addElement(
							new ReportItem("JSR.184."+key,params.get(key).toString())
						);
					}
                } catch (Exception e) {
					reportItems.addElement(
						new ReportItem("JSR.184", "FALSE")
					);
                }
                try {
                        Class.forName("com.mascotcapsule.micro3d.v3.Graphics3D");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("HiCorp_MascotCapsule_3_0",exc)
                );
                try
                    {
                    Class.forName("java.awt.Graphics2D");
                    exc = "TRUE";
                    }
                catch (Exception e)
                    {
                    exc = "FALSE";
                    }
                reportItems.addElement(
                    new ReportItem("JSR.129", exc)
                );

                try
                    {
                    Class.forName("java.awt.image.BufferedImage");
                    exc = "TRUE";
                    }
                catch (Exception e)
                    {
                    exc = "FALSE";
                    }
                reportItems.addElement(
                    new ReportItem("JSR.209", exc)
                );

                if (System.getProperty("microedition.location.version")!=null) {
                        exc = "TRUE";
                } else {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.179",exc)
                );
                if (System.getProperty("microedition.jtwi.version")!=null) {
                        exc = "TRUE";
                } else {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.185",exc)
                );
                if (System.getProperty("CHAPI-version")!=null) {
                        exc = "TRUE";
                } else {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.211",exc)
                );
                try {
                        Class.forName("com.nokia.mid.ui.DeviceControl");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("Nokia.UI",exc)
                );

                try {
                        Class.forName("javax.microedition.m2g.SVGImage");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.226",exc)
                );
                try {
                        Class.forName("javax.microedition.contactless.ContactlessException");
                        exc = "TRUE";
                } catch (Exception e) {
                        exc = "FALSE";
                }
                reportItems.addElement(
                    new ReportItem("JSR.257",exc)
                );
             
        }

        /**
         * Prepends the header items to the report and encodes
         * the whole report into the upload payload.
         */
        private byte[] encodePayload(Vector reportItems) {
				// first store information about tool/ME
				int iItems = reportItems.size();

				// iItems was counted before these five headers go in, so NITEMS excludes them: 40
				// collected items give a vector of 45 and NITEMS 40. The headers are inserted into
				// the caller's vector itself, at indexes 0 to 4 in this order.
				reportItems.insertElementAt(
					new ReportItem("MBZ", ""+mbzVersion)
					,0
				);

				reportItems.insertElementAt(
						new ReportItem("UID", uid)
						,1
				);
				reportItems.insertElementAt(
						new ReportItem("HID", hid)
						,2
				);
				reportItems.insertElementAt(
					new ReportItem("MBZ.MIDP", "MIDP2")
					,3
				);
				reportItems.insertElementAt(
					new ReportItem("NITEMS", ""+(iItems))
					,4
				);
				
                int sz = reportItems.size();
                ReportItem ri;
                String res = "";
                // Concatenates every item's encode output, one CRLF-terminated line per item, into
                // one string.
                for (int i=0; i<sz; i++) {
                        ri = (ReportItem)reportItems.elementAt(i);
                        res+=ri.encode();
                }
                // getBytes uses the platform default encoding.
                byte[] arr = res.getBytes();

				int iByteCount = arr.length;
				// Each byte is XORed with xorKey and then has its top bit cleared, so every output
				// byte is 0 to 127: 0x41 with key 0xC3 gives 0x82, masked to 0x02.
				for (int i=0; i<iByteCount; i++) {
						// XOR
						arr[i]=(byte)(arr[i]^xorKey);
						// AND - try to have only visible characters
						// to make HTTP client's/server's life easier 
						arr[i]&=0x7F;
				}

                return arr;
        }

        /**
         * Encodes the report, posts it in one HTTP request and returns the reply body as text.
         * Each step that fails sets status to a message, prints it and returns it at once, so
         * later steps are skipped.
         */
        private String upload(Vector reportItems,DeviceReporter r) {
                DataOutputStream oDOut = null;
                HttpConnection c = null;
                InputStream is = null;
                StringBuffer b = new StringBuffer();
				int rc;
				// Encode report
				byte[] payload = encodePayload(reportItems);
				// Connect and push data to report server
				url = this.baseUrl + "/hunterupload1.4.php";

				try {
						c = (HttpConnection) Connector.open(url);
				}	catch (Exception e) {
					status=
							"Upload, opening socket (r="+r+") "+url+
									": "+
									e;
							System.err.println(status);
							e.printStackTrace();
					return status;
				}
				// A null connection is reported as no socket, separately from an exception while
				// opening.
				if (c == null) {
						status="Upload, no socket available on "+url;
						System.err.println(status);
						return status;
				}
				try {
						c.setRequestMethod(HttpConnection.POST);
                        // Identity values travel both as headers here and as header items inside
                        // the payload; concatenation turns nulls into the text null.
                        c.setRequestProperty("mbz-app-company", ""+this.company);
                        c.setRequestProperty("mbz-app-name", ""+this.appName);
                        c.setRequestProperty("mbz-app-version", ""+this.appVersion);
                        c.setRequestProperty("mbz-app-uid", ""+this.uid);
                        c.setRequestProperty("mbz-app-hid", ""+this.hid);
                        c.setRequestProperty("mbz-mbz-version", ""+mbzVersion);
                        c.setRequestProperty("mbz-mbz-midp", "MIPD2");
						c.setRequestProperty("Content-Length", Integer.toString(payload.length));
						c.setRequestProperty("Connection", "close");
						c.setRequestProperty("Accept", "application/octet-stream");
						oDOut = c.openDataOutputStream();
				} catch (Exception e) {
					status=
							"Upload, open output stream : "+
								e;
							System.err.println(status);
							e.printStackTrace();
					return status;
				}
				try {
						int BUFLEN = 1024;
						int pos = 0;
						int bytesLeft = payload.length;
						// Writes in blocks of at most 1024 bytes: a 2500-byte payload goes out as
						// 1024, 1024 and 452 bytes.
						while (bytesLeft > 0) {
								if (bytesLeft <= BUFLEN) {
										oDOut.write(payload, pos, bytesLeft);
										pos += bytesLeft;
										bytesLeft = 0;
								} else {
										oDOut.write(payload, pos, BUFLEN);
										pos += BUFLEN;
										bytesLeft -= BUFLEN;
								}
						}
				} catch (Exception e) {
                    status="Cannot access to the Internet: Please Check your Phone Java or Internet settings, and choose or configure the access point related to your operator prior to retry.";
					System.err.println(status);
                    e.printStackTrace();
					return status;
				}
				// Get response code, response message and body
				try {
						// A code other than 200 is only printed; the body is still read and the
						// upload is not counted as failed.
						rc = c.getResponseCode();
						if (rc != HttpConnection.HTTP_OK) {
								System.err.println(
										"===HTTP response code: "+rc+" "+c.getResponseMessage()
								);
						}
				} catch (Exception e) {
						status=
								"Upload, getresponse : "+
								e;
								System.err.println(status);
								e.printStackTrace();
						return status;
				}
				int respLength = 0;
				try {
						is = c.openInputStream();
						// With a declared length, reads at most that many bytes in blocks of up to
						// 1024; with none (getLength gives -1) or zero, reads single bytes to end
						// of stream. Each byte becomes a char directly, with no charset decoding.
						respLength = (int)c.getLength();
						if (respLength>0) {
								byte[] bresp = new byte[1024];
								int total = 0;
								while (total < respLength) {
										int n = is.read(bresp, 0, Math.min(bresp.length, respLength - total));
										if (n < 0) break;
										for (int i=0; i<n; i++) {
												b.append((char)bresp[i]);
										}
										total += n;
								}
						} else {
								int br;
								while ((br=is.read())!=-1) {
									b.append((char)(byte)br);
								}
						}
				} catch (Exception e) {
						status=
								"Upload, reading response body ("+
								respLength+
								"b): "+
								e;
								System.err.println(status);
								e.printStackTrace();
						return status;
				} finally {
						// Each close has its own try, so one failing close does not skip the
						// others.
						if (is!=null)
								try {is.close();} catch (Exception e2) {}
						if (oDOut!=null)
								try {oDOut.close();} catch (Exception e2) {}
						if (c!=null)
								try {c.close();} catch (Exception e3) {}
				}
                return b.toString();
        }


        /**
         * Requests the job list with a GET, unmasks the reply, sets hid if needed and splits the
         * remaining text at | into v, which it also returns. Any network or decoding failure
         * returns v with no jobs, so run goes on without them.
         */
        private Vector fetchJobs(Vector v,DeviceReporter r) {
                String jobsString = null;
                HttpConnection c = null;
                InputStream is = null;
				try {
						c = (HttpConnection) Connector.open(this.baseUrl+"/jobs.php");
						c.setRequestMethod(HttpConnection.GET);
                        c.setRequestProperty("mbz-app-company", ""+this.company);
                        c.setRequestProperty("mbz-app-name", ""+this.appName);
                        c.setRequestProperty("mbz-app-version", ""+this.appVersion);
                        c.setRequestProperty("mbz-app-uid", ""+this.uid);
                        c.setRequestProperty("mbz-mbz-version", ""+mbzVersion);
                        c.setRequestProperty("mbz-mbz-midp", "MIPD2");
						c.setRequestProperty("Content-Length", "0");
						c.setRequestProperty("Connection", "close");
						c.setRequestProperty("Accept", "application/octet-stream");
						// Once the request is configured, wakes one thread waiting on the reporter
						// r, before the response has been read.
						synchronized (r) {
								try {
										r.notify();
								} catch (Exception e) {}
						}
				} catch (Exception e) {
					System.err.println(
							"Exception in stage 0, open outputstream : "+
								e
					);
				}
				int rc = -1;
				// Get response code, response message and body
				try {
						// If opening failed above, c is still null and this call throws, so the
						// catch returns v with no jobs.
						rc = c.getResponseCode();
						if (rc != HttpConnection.HTTP_OK) {
								System.err.println(
										"===HTTP response code: "+rc+" "+c.getResponseMessage()
								);
						}
				} catch (Exception e) {
						System.err.println(
								"Exception in getresponse : "+
								e
						);
						if (c!=null)
								try {c.close();} catch (Exception e3) {}
						return v;
				}
				int respLength = 0;
				try {
						is = c.openInputStream();
						c.getType();
						// Reads at most the declared length, or without one to the end of the
						// stream, in blocks of 1024 bytes.
						respLength = (int)c.getLength();
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						int i = 0;
						while (respLength < 0 || i < respLength) {
								int n = is.read(chunk, 0, respLength < 0 ? chunk.length : Math.min(chunk.length, respLength - i));
								if (n < 0) break;
								bout.write(chunk, 0, n);
								i += n;
						}
						// An empty body makes body[0] throw; the catch below leaves jobsString
						// null.
						byte[] body = bout.toByteArray();
						// first byte carries the key for the rest of the body
						byte keyByte = body[0];
						// The key is the first byte XORed with 77; the loop then XORs every byte,
						// body[0] included, so body[0] ends as 77 and bytes 1 onward are unmasked.
						// A first byte of 0x4C gives key 0x01.
						int key  = (keyByte ^ 77) & 0xFF;

						int sz = body.length;
						for (int j = 0; j < sz; j++) {
								body[j] = (byte) (body[j] ^ key);
						}
						// A stored hid takes priority: the server's value is used only when
						// nothing was loaded or the loaded value equals the placeholder compared
						// here.
						if (hid==null) {
								// load from RS
								loadHid();
						}
						if (hid==null || "MMMMMMMM".equals(hid)) {
								// store
								hid = new String(body,1,8);
								saveHid();
						}
						// The job text is everything after byte 8; a body shorter than 9 bytes
						// throws here or above, and the catch leaves jobsString null.
						jobsString = new String(body,9,sz-9);
				} catch (Exception e) {
						System.err.println(
								"Exception in reading response body: "
								+e);
				} finally {
						if (is!=null)
								try {is.close();} catch (Exception e2) {}
						if (c!=null)
								try {c.close();} catch (Exception e3) {}
				}
                if (jobsString==null) return v;
                // Splits at each |: a|b|c gives a, b and c, and the text after the last separator
                // is always added, so a trailing | adds an empty job that run skips.
                int p1=0,p2=0;
                while ((p2=jobsString.indexOf("|",p1))>0) {
                        v.addElement(jobsString.substring(p1,p2));
                        p1=p2+1;
                }
                v.addElement(jobsString.substring(p1,jobsString.length()));
                return v;
        }

        /**
         * Reads the first 8 characters of record 1, the hid saveHid stored, into hid. A missing
         * store or record leaves hid unchanged.
         */
        private void loadHid() {
                RecordStore rs = null;
                byte[] buffer = null;
                try {
                        rs = RecordStore.openRecordStore("mobilezoo", false );
                        buffer = rs.getRecord(1);
                        // A record shorter than 8 bytes also throws here, leaving hid as it was.
                        hid = new String(buffer,0,8);
                } catch (Exception e) {
                        // rec store not accessible yet
                        // or not defined yet
                        return;
                }
        }
        /**
         * Writes hid to the record store, creating the store if needed: it replaces record 1 when
         * the store holds any record, otherwise adds one, which in a new store gets ID 1 so
         * loadHid finds it. Any failure is ignored and hid then lives only in memory.
         */
        private void saveHid() {
                RecordStore rs = null;
                byte[] buffer = null;
                try {
                        rs = RecordStore.openRecordStore("mobilezoo", true );
                        buffer = hid.getBytes();
                        if (rs.getNumRecords()>0) {
                                rs.setRecord(1, buffer, 0, buffer.length);
                        } else {
                                rs.addRecord(buffer,0,buffer.length);
                        }
                } catch (Exception e) {
                        return;
                }
        }


}
