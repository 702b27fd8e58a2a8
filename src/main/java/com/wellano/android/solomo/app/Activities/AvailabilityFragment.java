/*
 * Shows the bookable time slots of one experience and lets the user reserve one for a fixed number
 * of guests. setExperience must be called before the fragment is created, because onCreate sends
 * the booking-list request for experienceId and onCreateView expands the experience's recurrence
 * text into the parallel lists fechasArray and disponibilidadArray. The booking list arrives later
 * through EventBus; it removes or shrinks slots already taken, then refreshes the adapter built in
 * onCreateView. Tapping a slot asks for confirmation and sends a booking request, whose EventBus
 * reply opens ReservationActivity or shows the server's message.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.Adapters.AvailabilityAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventBookingFinished;
import com.wellano.android.solomo.app.Events.EventBookingListFinished;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AvailabilityFragment extends BaseFragment implements AvailabilityAdapter.OnItemClickListener {

	/**
	 * fechasArray and disponibilidadArray are parallel: index i of the second holds the places
	 * still free on the slot at index i of the first, so every add or remove must touch both.
	 */
	private ArrayList<Date> fechasArray;
	private ArrayList<Integer> disponibilidadArray;

	private int guests;
	private String experienceId;

	private RecyclerView recyclerView;

	private VerticalSpaceItemDecoration decorator1;
	private AvailabilityAdapter adapter1;

	private ModelExperience mExperience;

	/**
	 * For each booked date, the remaining places are the experience's capacity minus the booked
	 * count. For example, capacity 10 with 7 booked leaves 3, so a request for 4 guests drops that
	 * slot, while a request for 3 keeps it with availability 3. Dates are matched to slots by
	 * exact millisecond equality.
	 */
	public void onEventMainThread(EventBookingListFinished event) {
		if (event.mFlagOK) {
			SharedDateFormatter mSharedDateFormatter = new SharedDateFormatter(getActivity());

			for (int i = 0; i < event.mReservations.length(); i++) {
				// Each reservation is parsed in its own try, so a malformed entry is logged and
				// the remaining entries are still applied.
				try {
					JSONObject obj = event.mReservations.getJSONObject(i);
					String date = obj.getString("booking_date");
					int places = obj.getInt("count");
					long auxDate = mSharedDateFormatter.formatDateAvailable(date).getTime();
					for (int j = 0; j < fechasArray.size(); j++) {
						long currentDate = fechasArray.get(j).getTime();
						if (currentDate == auxDate) {
							int currentGuests = mExperience.getGuests() - places;
							if (currentGuests < guests) {
								fechasArray.remove(j);
								disponibilidadArray.remove(j);
							} else {
								disponibilidadArray.set(j, currentGuests);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The loading state is cleared and the lists are pushed to the adapter even when the
		// request failed, so the unadjusted slots stay shown.
		adapter1.setLoading(false);
		adapter1.setFechas(fechasArray, disponibilidadArray);
	}

	public void onEventMainThread(EventBookingFinished event) {

		// The progress dialog shown from onListItemClick is dismissed before either outcome is
		// handled.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		if (event.mFlagOK) {
			ModelReservation mReservation = event.mReservation;

			String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("id", null);

			// With a stored user id, the reservation screen opens only if the reservation belongs
			// to that user. Without one, it opens only when the reply carries a token, which is
			// then forwarded as an extra.
			if (userId != null) {
				if (mReservation.getUserId().equals(userId)) {
					Intent i = new Intent(getActivity(), ReservationActivity.class);
					i.putExtra("reservation", mReservation);
					i.putExtra("experience", mExperience);
					startActivity(i);
				}
			} else if (event.userToken != null) {
				Intent i = new Intent(getActivity(), ReservationActivity.class);
				i.putExtra("reservation", mReservation);
				i.putExtra("experience", mExperience);
				i.putExtra("userToken", event.userToken);
				startActivity(i);
			}

		} else {
			new AlertDialog.Builder(getActivity(), R.style.MiDialog)
					.setMessage(event.mMessage)
					.setPositiveButton("OK", null)
					.create()
					.show();
		}

	}

	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The dialog cannot be cancelled, so the user stays on it while a booking is in flight
		// until the booking reply dismisses it.
		this.loadingDialog = new ProgressDialog(getActivity(), R.style.MiDialog);
		this.loadingDialog.setMessage("Generando reservación");
		this.loadingDialog.setCancelable(false);

		// Both lists must exist before the booking-list request is sent, since its reply edits
		// them.
		this.fechasArray = new ArrayList<>();
		this.disponibilidadArray = new ArrayList<>();

		// This registration pairs with the unregister in onDestroy, so replies are received for
		// the fragment's whole lifetime.
		EventBus.getDefault().register(this);
		String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
		String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("last_login_user_id", null);
		// When neither a session token nor a user id is stored, fixed fallback values are sent
		// instead; if only one of them is missing, it is sent as null.
		if (userId == null && sessionToken == null) {
			userId = "2098";
			sessionToken = "YOUR_DEFAULT_SESSION_TOKEN";
		}

		BusinessIntentService.startActionBookingList(getActivity().getApplicationContext(), userId, sessionToken, this.experienceId, "Experience");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_availability, container, false);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Resources r = getResources();
		// 2dp and 16dp are converted to pixels for the current screen density before being handed
		// to the item decoration.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
		int sides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
		this.decorator1 = new VerticalSpaceItemDecoration(getActivity(), height, sides, 1);

		this.recyclerView = (RecyclerView) v.findViewById(R.id.list);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(decorator1);

		// crear las fechas
		decodeDateString();

		// If no slot survives generation, a non-cancelable alert closes the host activity; the
		// adapter is still attached below.
		if (this.fechasArray.isEmpty()) {
			new AlertDialog.Builder(getActivity(), R.style.MiDialog)
					.setMessage("Ya no hay fechas disponibles para esta experiencia")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							getActivity().finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}

		// adapter1 must exist before any booking-list reply is handled, since that handler calls
		// it without a null check.
		adapter1 = new AvailabilityAdapter(getActivity(), fechasArray, disponibilidadArray, this);
		recyclerView.setAdapter(adapter1);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the host activity here, instead of using BaseFragment's navigation back to
		// PrimaryActivity.
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				getActivity().finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(int position) {

		// The list position is shifted down by one before indexing, so adapter position 1 maps to
		// the first slot and position 0 maps to none.
		final Date fecha = fechasArray.get(position - 1);

		new AlertDialog.Builder(getActivity(), R.style.MiDialog)
				.setMessage("¿Deseas generar una reservación para esta fecha para " + this.guests + " personas?")
				.setPositiveButton("Reservar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						loadingDialog.show();
						SharedDateFormatter mShareDateFormatter = new SharedDateFormatter(getActivity());
						// The slot date is formatted for the request, and the guest count is sent
						// as text.
						String selectedDate = mShareDateFormatter.formatReservacion(fecha);

						String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
						String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("last_login_user_id", null);

						BusinessIntentService.startActionBookingCreate(getActivity().getApplicationContext(), userId, sessionToken, experienceId, "Experience", selectedDate, String.valueOf(guests));
					}
				}).setNegativeButton("Cancelar", null)
				.create()
				.show();
	}

	/**
	 * Expands the experience's semicolon-separated KEY:VALUE rule text into slots, each given full
	 * capacity. For example, "FREQ:WEEKLY;BYDAY:MO,WE;INTERVAL:2;HOURS:10:00,16:30" yields Monday
	 * and Wednesday at 10:00 and 16:30 every second week. A null rule leaves both lists empty.
	 */
	private void decodeDateString() {

		if (mExperience.getWhen() != null) {
			String[] dateComponents = mExperience.getWhen().split(";");
			String valuePair;
			SharedDateFormatter mShareDateFormatter = new SharedDateFormatter(getActivity());

			// The default window runs from one day ahead to two months after that. FROM replaces
			// the start, and UNTIL can only pull the end earlier.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date dateFrom = cal.getTime();
			cal.add(Calendar.MONTH, 2);
			Date dateTo = cal.getTime();


			int freq = Calendar.DAY_OF_YEAR;
			String tempFreq;
			int interval = 1;
			int count = 0;
			String[] dates = null;

			// The hour list is always taken from the last component with its HOURS: prefix
			// stripped, so that component must come last; each entry is split into hour and
			// minute.
			String hours = dateComponents[dateComponents.length - 1];
			hours = hours.replace("HOURS:", "");

			String[] arrayHours = hours.split(",");
			HashMap<Integer, String> days = new HashMap<>();

			for (String componentAux : dateComponents) {
				valuePair = componentAux;
				String[] component = valuePair.split(":");

				// Keys not matched here, HOURS included, are ignored. An unknown FREQ value falls
				// back to daily, and unknown day codes are skipped.
				switch (component[0]) {
					case "FREQ":
						tempFreq = component[1];
						switch (tempFreq) {
							case "DAILY":
								freq = Calendar.DAY_OF_YEAR;
								break;
							case "MONTHLY":
								freq = Calendar.MONTH;
								break;
							case "WEEKLY":
								freq = Calendar.WEEK_OF_YEAR;
								break;
							default:
								freq = Calendar.DAY_OF_YEAR;
						}
						break;
					case "BYDAY":
						String valuePairAux;
						String[] auxList = component[1].split(",");
						for (String day : auxList) {
							valuePairAux = day;
							switch (valuePairAux) {
								case "MO":
									days.put(Calendar.MONDAY, valuePairAux);
									break;
								case "TU":
									days.put(Calendar.TUESDAY, valuePairAux);
									break;
								case "WE":
									days.put(Calendar.WEDNESDAY, valuePairAux);
									break;
								case "TH":
									days.put(Calendar.THURSDAY, valuePairAux);
									break;
								case "FR":
									days.put(Calendar.FRIDAY, valuePairAux);
									break;
								case "SA":
									days.put(Calendar.SATURDAY, valuePairAux);
									break;
								case "SU":
									days.put(Calendar.SUNDAY, valuePairAux);
									break;
							}
						}

						break;
					case "INTERVAL":
						interval = Integer.parseInt(component[1]);
						break;
					case "FROM":
						String newDate = component[1];
						dateFrom = mShareDateFormatter.formatDate(newDate);
						break;
					case "UNTIL":
						Date dateCompare = mShareDateFormatter.formatDate(component[1]);
						if (dateCompare.before(dateTo)) {
							dateTo = dateCompare;
						}
						break;
					// COUNT caps how many slots are tried, including ones discarded as past or
					// outside the window. Once the cap is reached, the whole method returns.
					case "COUNT":
						count = Integer.parseInt(component[1]);
						break;
					case "DATES":
						dates = component[1].split(",");
						break;
				}


			}

			// An explicit DATES list replaces the recurrence entirely: its dates are added as
			// given, with no hour, window or past-date filtering.
			if (dates != null) {

				for (String date : dates) {
					Date dateAux = mShareDateFormatter.formatDate(date);
					this.fechasArray.add(dateAux);
					this.disponibilidadArray.add(this.mExperience.getGuests());
				}

			} else {
				int cuenta = 0;

				while (!dateFrom.after(dateTo)) {
					Calendar auxCal = Calendar.getInstance();
					auxCal.setTime(dateFrom);

					// Daily and monthly rules stamp every hour onto the current day, while weekly
					// rules walk the whole week and pick only BYDAY days.
					if (freq != Calendar.WEEK_OF_YEAR) {
						for (String horario : arrayHours) {
							cuenta++;

							String[] auxHorario = horario.split(":");
							auxCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(auxHorario[0]));
							auxCal.set(Calendar.MINUTE, Integer.parseInt(auxHorario[1]));
							auxCal.set(Calendar.SECOND, 0);
							auxCal.set(Calendar.MILLISECOND, 0);

							Date auxDate = auxCal.getTime();
							// A slot is kept only if it is in the future, strictly before dateTo,
							// and at or after dateFrom.
							if (auxCal.after(Calendar.getInstance())
									&& auxDate.before(dateTo)
									&& (auxDate.after(dateFrom) || auxCal.getTimeInMillis() == dateFrom.getTime())) {
								this.fechasArray.add(auxCal.getTime());
								this.disponibilidadArray.add(this.mExperience.getGuests());
							}

							// With COUNT:3 and two hours a day, cuenta reaches 3 at the first hour
							// of the second day, and the method returns there.
							if (count > 0 && cuenta >= count) return;

						}
					} else {

						int numDaysFromSunday;
						// SUNDAY is the lowest day constant, so subtracting it moves the calendar
						// back to the Sunday that starts this week.
						if (auxCal.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
							// move to sunday
							numDaysFromSunday = auxCal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
							auxCal.add(Calendar.DAY_OF_MONTH, -numDaysFromSunday);
						}

						for (int i = 0; i < 7; i++) {
							if (days.containsKey(auxCal.get(Calendar.DAY_OF_WEEK))) {
								for (String horario : arrayHours) {
									cuenta++;

									String[] auxHorario = horario.split(":");
									auxCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(auxHorario[0]));
									auxCal.set(Calendar.MINUTE, Integer.parseInt(auxHorario[1]));
									auxCal.set(Calendar.SECOND, 0);
									auxCal.set(Calendar.MILLISECOND, 0);

									Date auxDate = auxCal.getTime();
									if (auxCal.after(Calendar.getInstance())
											&& auxDate.before(dateTo)
											&& (auxDate.after(dateFrom) || auxCal.getTimeInMillis() == dateFrom.getTime())) {
										this.fechasArray.add(auxCal.getTime());
										this.disponibilidadArray.add(this.mExperience.getGuests());
									}

									if (count > 0 && cuenta >= count) return;

								}

							}
							auxCal.add(Calendar.DAY_OF_MONTH, 1);
						}

						// Stepping back seven days returns to that Sunday, so the interval is
						// added from the start of the week.
						auxCal.add(Calendar.DAY_OF_MONTH, -7);

					}
					// Each step moves on by interval units of freq and starts at midnight, so
					// later days are compared against a midnight dateFrom; for example,
					// FREQ:MONTHLY with INTERVAL:1 moves to the same day next month.
					auxCal.add(freq, interval);
					auxCal.set(Calendar.HOUR_OF_DAY, 0);
					auxCal.set(Calendar.MINUTE, 0);
					auxCal.set(Calendar.SECOND, 0);
					auxCal.set(Calendar.MILLISECOND, 0);
					dateFrom = auxCal.getTime();
				}
			}

		}

	}

	/**
	 * Must run before onCreate. The guest count is both the number booked and the minimum number
	 * of free places a slot needs to stay listed.
	 */
	public void setExperience(ModelExperience mExperience, int guests) {
		this.mExperience = mExperience;
		this.experienceId = String.valueOf(mExperience.getId());
		this.guests = guests;
	}
}
