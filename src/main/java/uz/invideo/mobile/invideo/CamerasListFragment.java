/*
 * Shows the user's cameras in a refreshable one-column list or two-column grid, loaded from the
 * web API for the id and sub_id passed in the arguments, along with a balance panel, name search
 * and an edit dialog for one camera's name and tariff. Network callbacks post message codes to a
 * single Handler, which swaps in a new adapter, fills the balance panel or shows the no-connection
 * snackbar. A long press starts an action mode that gathers a selection. Its edit action takes the
 * first selected camera, fetches its tariffs and opens the dialog, and saving from there reloads
 * the list. The list or grid choice is stored in CameraSettings preferences.
 */
package uz.invideo.mobile.invideo;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.api.pojo.Success;
import uz.invideo.mobile.invideo.api.pojo.TariffDetail;
import uz.invideo.mobile.invideo.api.pojo.TariffInfo;
import uz.invideo.mobile.invideo.api.pojo.UserBalance;
import uz.invideo.mobile.invideo.custom.RefreshView;
import uz.invideo.mobile.invideo.custom.balance.BalanceMenu;
import uz.invideo.mobile.invideo.service.BalanceService;
import uz.invideo.mobile.invideo.service.ReminderAlertService;
import uz.invideo.mobile.invideo.utils.adapters.CamerasListAdapter;
import uz.invideo.mobile.invideo.utils.adapters.OnClickListener;
import uz.invideo.mobile.invideo.utils.adapters.RecyclerItemClickListener;
import uz.invideo.mobile.invideo.utils.adapters.TariffAdapter;
import uz.invideo.mobile.invideo.utils.decorators.GridDecorator;
import uz.invideo.mobile.invideo.utils.helpers.InternetConnectivity;
import uz.invideo.mobile.invideo.utils.pref.CameraSettings;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

/**
 * Title - Cameras list
 */

public class CamerasListFragment extends Fragment {

    /**
     * Cast from getActivity in onCreateView and used to start the selection action mode.
     */
    private CameraListNewActivity activity;

    /**
     * Message "what" codes that the handler switches on: positive codes carry data in obj,
     * negative codes are error states with no payload.
     */
    private static final int CAMERAS_LIST = 1;
    private static final int GET_USER_BALANCE = 2;
    private static final int NO_INTERNET = -1;
    private static final int BALANCE_NOT_GET = -2;

    private RecyclerView rv;
    private CamerasListAdapter adapter;
    private Toolbar toolbar;
    /**
     * Last camera list received from the server. Search filters it, closing search restores it,
     * and an empty list forces the one-column layout.
     */
    private List<CameraInfo> allCameras = new ArrayList<>();
    /**
     * Rebuilt on each submitted query and shown only when it has at least one match.
     */
    private List<CameraInfo> searchCameras = new ArrayList<>();
    private GridDecorator gridDecorator;
    /**
     * Last balance received. It is put into the camera view intent only when non-null.
     */
    private UserBalance mBalance;
    private TextView mUserBalance;
    private ProgressBar mUserBalanceProgress;
    private BalanceMenu mBalanceMenu;
    private FrameLayout root;

    // Select multi items with Action Mode
    private List<CameraInfo> multiselect_list = new ArrayList<>();
    /**
     * True from the first long press until the action mode ends; while true, taps toggle selection
     * instead of opening a camera.
     */
    private boolean isMultiSelect;
    private MenuItem multiActionView;
    private ActionMode mActionMode;
    private MenuItem editActionItem;
    /**
     * Camera being edited, taken from the selection before tariffs are requested. It is read again
     * by the dialog and by the save request after the action mode has cleared the selection list.
     */
    private CameraInfo selectedStream;

    private List<TariffDetail> tariffs;
    /**
     * Starts as the server's current tariff id, changes when a dialog row is tapped, and is sent
     * as a string with the rename request.
     */
    private int selectedTariffId;
    private TariffAdapter tariffAdapter;

    private RecyclerRefreshLayout srl;
    private MaterialDialog dialog;
    /**
     * The container given to onCreateView, used as the anchor for the no-connection snackbar.
     */
    ViewGroup viewGroup;

    /**
     * Copied from the arguments by readBundle. id goes into every API call and the camera intent;
     * a sub_id of -1 selects the plain list request and enables long-press selection.
     */
    Integer id;
    Integer sub_id;

    private String deviceName;

    /**
     * Stores both values in the argument Bundle so they are present when the fragment is
     * re-created; readBundle reads them back in onCreateView.
     */
    public static CamerasListFragment newInstance(int id, int sub_id){

        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("sub_id", sub_id);

        CamerasListFragment fragment = new CamerasListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Bundle.getInt yields 0 for a missing key, so absent keys give 0 rather than null; a null
     * bundle leaves both fields unset.
     */
    private void readBundle(Bundle bundle){
        if(bundle != null){
            id = bundle.getInt("id");
            sub_id = bundle.getInt("sub_id");
        }
    }

    /**
     * Constructed without a Looper, so it runs on the thread that creates the fragment; every view
     * change from network results passes through here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                // obj is the response body, or null when sent with sendEmptyMessage. A null list
                // builds an adapter with no data and no click listener and leaves allCameras
                // holding the previous list.
                case CAMERAS_LIST:
                    // Update camera list
                    if(message.obj != null){
                        allCameras = (List<CameraInfo>)message.obj;
                        adapter = new CamerasListAdapter(getContext(), allCameras, listener);
                    }else {
                        adapter = new CamerasListAdapter(getContext(), null, null);
                    }

                    // The grid flag is set before the adapter is attached; changeRvAdapter then
                    // sets the matching layout manager and saves the preference.
                    adapter.setGridLayout(isGridLayout);
                    rv.setAdapter(adapter);
                    if(srl != null) srl.setRefreshing(false);
                    changeRvAdapter();
                    break;
                case GET_USER_BALANCE:
                    // Get user balance from API
                    mBalance = (UserBalance) message.obj;
                    if(mBalance != null){
                        // BalanceService.scheduleRepeat is called only when the balance is above
                        // zero and id is not 1.
                        if(mBalance.getBalanceInDouble() > 0 && (id != 1)){
                            BalanceService.scheduleRepeat(getContext());
                        }
                    }
                    if(mUserBalance != null && mUserBalanceProgress != null){
                        // The balance text lives in a panel added to the toolbar root; once it is
                        // detached, the update is skipped.
                        if(!ViewCompat.isAttachedToWindow(mUserBalance))
                            return false;
                        mUserBalance.setVisibility(View.VISIBLE);
                        mUserBalanceProgress.setVisibility(View.GONE);
                        // Builds the label, the balance value and the unit label separated by
                        // single spaces.
                        String text = getString(R.string.balance_info_status) + " " + mBalance.getBalance() + " " +
                                getString(R.string.balance_info_value);
                        mUserBalance.setText(text);
                        if(mBalanceMenu != null) mBalanceMenu.close();
                    }
                    break;
                case NO_INTERNET:
                    // loadCamerasList's failure path does not dismiss its progress dialog when
                    // offline, so it is dismissed here before the snackbar.
                    dialog.dismiss();
                    Snackbar noint = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG).setAction("Action", null);
                    noint.show();
                    if(srl != null) srl.setRefreshing(false);
                    break;
                // Arrives 2000 ms after a failed or non-successful balance request and replaces
                // the spinner with the error text.
                case BALANCE_NOT_GET:
                    if(mUserBalance != null && mUserBalanceProgress != null){
                        if(!ViewCompat.isAttachedToWindow(mUserBalance))
                            return false;
                        mUserBalance.setVisibility(View.VISIBLE);
                        mUserBalanceProgress.setVisibility(View.GONE);
                        mUserBalance.setText(getString(R.string.balance_not_get_error));
                        if(mBalanceMenu != null)
                            mBalanceMenu.close();
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Only onClick acts: it opens CameraView with the camera, user id, sub id and, when known, the
     * balance as a double. Taps during multi-select are ignored here and handled by the touch
     * listener instead.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onLongClick(int position) {

        }

        @Override
        public void onClick(int position) {
            if(!isMultiSelect){
                // Open new Activity
                CameraInfo camera = adapter.getCamera(position);
                Intent intent = new Intent(getContext(), CameraView.class);
                intent.putExtra("camera_object", camera);
                intent.putExtra("user_id", id);
                intent.putExtra("sub_id", sub_id);
                if(mBalance != null) intent.putExtra("balance", mBalance.getBalanceInDouble());
                startActivity(intent);
            }
        }
    };

    /**
     * Pref
     */
    private boolean isGridLayout = false;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Keeps references to the edit and multi items so multi_select can show or hide them
            // as the count changes; the multi item starts hidden.
            mode.getMenuInflater().inflate(R.menu.menu_action_cameras, menu);
            editActionItem = menu.findItem(R.id.action_edit);
            multiActionView = menu.findItem(R.id.action_multi);
            multiActionView.setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_edit:{
                    // Only the first selected camera is edited. mode.finish then runs
                    // onDestroyActionMode, which clears the selection, but selectedStream keeps
                    // its own reference.
                    selectedStream = multiselect_list.get(0);
                    getUserTariff();

                    mode.finish();
                    break;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every way the mode ends (edit, empty selection, onPause). It resets the
            // selection state and redraws so no item stays highlighted.
            mActionMode = null;
            isMultiSelect = false;
            multiselect_list = new ArrayList<>();
            refreshAdapter();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // readBundle must run first because the balance request and the selection setup read id
        // and sub_id. The camera list itself is loaded in onResume, not here.
        View view = inflater.inflate(R.layout.activity_cameras_list, container, false);

        readBundle(getArguments());
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        activity = (CameraListNewActivity)getActivity();
        viewGroup = container;

        initToolbar(view);
        initBalanceMenu(view);
        getUserBalance();
        cameraListRVInit(view);
        startAlertService();

        return view;
    }

    /**
     * Initialize toolbar
     */
    private void initToolbar(View view){
        // Set as the support action bar so the options menu and the home button appear on it.
        toolbar = (Toolbar) view.findViewById(R.id.cameras_toolbar);
        toolbar.setTitle(getResources().getString(R.string.toolbar_title_cameras));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Load balance Menu from View
     */
    private void initBalanceMenu(View view){
        // The balance panel is inflated without a parent and then added to this root frame over
        // the toolbar.
        root = (FrameLayout) view.findViewById(R.id.cameras_toolbar_root);

        View balanceMenu = LayoutInflater.from(getContext()).inflate(R.layout.view_balance_status, null);
        mUserBalance = (TextView) balanceMenu.findViewById(R.id.balance_text);
        mUserBalanceProgress = (ProgressBar) balanceMenu.findViewById(R.id.balance_progress);

        // Tints the indeterminate spinner white to match the toolbar.
        int colorIcon = getResources().getColor(R.color.colorWhite);
        mUserBalanceProgress.getIndeterminateDrawable().setColorFilter(colorIcon, PorterDuff.Mode.SRC_IN);

        // Returning true consumes every touch on the panel so it does not reach the views beneath
        // it.
        balanceMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        root.addView(balanceMenu);

        // Built closed; the balance menu item opens it and the handler closes it once a result or
        // error arrives.
        mBalanceMenu = new BalanceMenu.BalanceMenuBuilder(getContext(), balanceMenu)
                .setClosedOnStart(true)
                .build();

    }

    /**
     * Load recycler view layout
     */
    private void cameraListRVInit(View view){
        // Reads the stored layout choice so the first layout matches it before any data arrives.
        PreferencesController preferencesController = PreferencesController.getInstance(getContext());
        CameraSettings camSettings = preferencesController.loadCameraSettings();

        rv = (RecyclerView) view.findViewById(R.id.cameras_rv);
        rv.setHasFixedSize(true);

        isGridLayout = camSettings.isGrid_view();

        srl = (RecyclerRefreshLayout) view.findViewById(R.id.camera_refresh_layout);


        // The GridLayoutManager span count (1 or 2) always matches the second GridDecorator
        // argument; changeRvAdapter keeps the same pairing.
        if(!camSettings.isGrid_view()) {
            GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
            rv.setLayoutManager(manager);
            gridDecorator = new GridDecorator(5, 1);
            rv.addItemDecoration(gridDecorator);
        }else {
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            rv.setLayoutManager(manager);
            gridDecorator = new GridDecorator(5, 2);
            rv.addItemDecoration(gridDecorator);
        }

        // A pull reloads both the camera list and the balance.
        srl.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl.setRefreshing(true);
                loadCamerasList();
                getUserBalance();
            }
        });

        // Style
        srl.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.PINNED);
        // Uses the custom RefreshView at 100 by 100 pixels as the pull indicator.
        srl.setRefreshView(new RefreshView(getContext()), new FrameLayout.LayoutParams(100, 100));

        // Selection and editing are offered only when id is not 1 and sub_id is -1.
        if(id != 1 && sub_id == -1) {
            rv.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rv, new RecyclerItemClickListener.OnItemClickListener() {
                // The adapter's own click listener ignores taps while isMultiSelect is set, so
                // during selection only this path reacts.
                @Override public void onItemClick(View view, int position) {
                    if (isMultiSelect){
                        multi_select(position);
                    }
                }

                // The first long press starts the action mode with a fresh list; the pressed item
                // is then toggled in, so it becomes the first selected. A long press during
                // selection just toggles that item.
                @Override public void onItemLongClick(View view, int position) {
                    if (!isMultiSelect) {
                        multiselect_list = new ArrayList<>();
                        isMultiSelect = true;

                        if (mActionMode == null) {
                            mActionMode = activity.startSupportActionMode(mActionModeCallback);
                        }
                    }

                    multi_select(position);
                }
            }));
        }

    }

    /**
     * Multiselect adding & removing items from selected list
     */
    public void multi_select(int position) {
        // Toggles the camera at position using contains and remove. Example: select A, then B:
        // size 2, edit hidden, title "2 selected". Deselect both: size 0, so the mode finishes and
        // onDestroyActionMode resets the state.
        if (mActionMode != null) {
            CameraInfo camera = adapter.getCamera(position);
            if (multiselect_list.contains(camera))
                multiselect_list.remove(camera);
            else
                multiselect_list.add(camera);

            // Edit works on one camera only, so it is hidden whenever more than one is selected.
            if (multiselect_list.size() > 1) {
                editActionItem.setVisible(false);
            }else {
                editActionItem.setVisible(true);
                multiActionView.setVisible(false);
            }

            if (multiselect_list.size() > 0)
                mActionMode.setTitle(""+multiselect_list.size() + " " + getString(R.string.selected_label).toLowerCase());
            else
                mActionMode.finish();

            refreshAdapter();
        }
    }

    /**
     * Refresh adapter when select
     */
    private void refreshAdapter(){
        adapter.setMultiInfo(multiselect_list, allCameras);
        adapter.notifyDataSetChanged();
    }

    /**
     * Change RV adapter when click grid/list
     * Save state
     */
    private void changeRvAdapter(){
        // Save state
        PreferencesController preferencesController = PreferencesController.getInstance(getContext());
        // The user's choice is written into the settings before the empty-list override below, so
        // an empty list switches the view to one column without changing the stored preference.
        CameraSettings cameraSettings = preferencesController.loadCameraSettings();
        cameraSettings.setGrid_view(isGridLayout);

        if(allCameras.isEmpty()){
            isGridLayout = false;
        }

        if(!isGridLayout) {
            adapter.setGridLayout(false);
            rv.setLayoutManager(new GridLayoutManager(getContext(), 1));
            // The old decorator is removed before the new one is added so item spacing is not
            // applied twice.
            rv.removeItemDecoration(gridDecorator);
            gridDecorator = new GridDecorator(5, 1);
            rv.addItemDecoration(gridDecorator);
        }else {
            adapter.setGridLayout(true);
            rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
            rv.removeItemDecoration(gridDecorator);
            gridDecorator = new GridDecorator(5, 2);
            rv.addItemDecoration(gridDecorator);
        }
        preferencesController.saveCameraSettings(cameraSettings);
        adapter.notifyDataSetChanged();
    }

    /**
     * Get user balance
     */
    private void getUserBalance(){

        // A service is created per request. A successful reply posts its body, which may be null;
        // both error paths post BALANCE_NOT_GET after 2000 ms.
        BasicAPI mBasicService = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        Call<UserBalance> callGetBalance = mBasicService.getUserBalance(id);
        callGetBalance.enqueue(new Callback<UserBalance>() {
            @Override
            public void onResponse(Call<UserBalance> call, Response<UserBalance> response) {
                if(response.isSuccessful()){
                    UserBalance balance = response.body();
                    Message message = handler.obtainMessage(GET_USER_BALANCE, balance);
                    handler.sendMessage(message);
                }else {
                    // A non-successful reply shows the error text, as a transport failure does.
                    handler.sendEmptyMessageDelayed(BALANCE_NOT_GET, 2000);
                }
            }

            @Override
            public void onFailure(Call<UserBalance> call, Throwable t) {
                handler.sendEmptyMessageDelayed(BALANCE_NOT_GET, 2000);
            }
        });

    }

    /**
     * Schedule the reminder alert service
     */
    private void startAlertService(){
        // ReminderAlertService.scheduleRepeat is called with the context on every onCreateView.
        ReminderAlertService.scheduleRepeat(getContext());
    }

    /**
     * Load cameras list
     */
    private void loadCamerasList(){

        // A progress dialog is shown for every load; the field is replaced each time and is
        // dismissed by the callback or by the NO_INTERNET handler.
        dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.dialog_progress_cameras_loading)
                .progress(true, 0)
                .show();

        BasicAPI mBasicService = new IPEYEBasicService().createService(BasicAPI.class, true, true);
        Call<List<CameraInfo>> call;

        // A sub_id other than -1 switches to the request that takes both ids.
        if(sub_id != -1){
            call = mBasicService.getCamerasListSub(id, sub_id);
        }else {
            call = mBasicService.getCamerasList(id);
        }

        call.enqueue(new Callback<List<CameraInfo>>() {
            @Override
            public void onResponse(Call<List<CameraInfo>> call, Response<List<CameraInfo>> response) {
                if(response.isSuccessful()){
                    dialog.dismiss();
                    Message message = handler.obtainMessage(CAMERAS_LIST, response.body());
                    handler.sendMessage(message);
                }else {
                    // An error status is shown like a failure while online: an empty list.
                    dialog.dismiss();
                    handler.sendEmptyMessage(CAMERAS_LIST);
                }
            }

            @Override
            public void onFailure(Call<List<CameraInfo>> call, Throwable t) {
                // Connectivity is checked only after a transport failure. Offline posts
                // NO_INTERNET, which dismisses the dialog and shows the snackbar; online is
                // treated as an empty list.
                InternetConnectivity internetConnectivity = new InternetConnectivity(getContext());
                if(!internetConnectivity.isConnected()){
                    handler.sendEmptyMessage(NO_INTERNET);
                }else {
                    dialog.dismiss();
                    handler.sendEmptyMessage(CAMERAS_LIST);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cameras_menu, menu);

        MenuItem myActionMenuItem = menu.findItem( R.id.cameras_menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        // Closing the search view puts the full list back in the adapter.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                adapter.setCameras(allCameras);
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                    // A new list for each search, so a search with no match leaves the shown list as it was.
                    searchCameras = new ArrayList<>();
                    for(CameraInfo camera : allCameras){
                        // Case-insensitive substring match: the query "gate" matches a camera
                        // named "Back Gate".
                        if(camera.getName().toLowerCase().contains(query.toLowerCase())){
                            searchCameras.add(camera);
                        }
                    }

                    if(searchCameras.size() > 0){
                        adapter.setCameras(searchCameras);
                        adapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(getContext(), getString(R.string.search_nothing_found), Toast.LENGTH_SHORT).show();
                    }
                // Returning false lets the SearchView carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does not filter; only a submitted query does.
                return false;
            }
        });

        MenuItem changeView = menu.findItem(R.id.cameras_menu_change_view);
        // The icon shows the layout a tap would switch to: the grid view shows the list icon, and
        // the list view shows the dashboard icon.
        changeView.setIcon(isGridLayout ? ContextCompat.getDrawable(getContext(), R.drawable.ic_view_list_white_24dp) :
                ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_white_24dp));


        MenuItem balanceItem = menu.findItem(R.id.cameras_menu_balance);
        // Requests a fresh balance and opens the panel with the spinner showing; the handler later
        // swaps the spinner for text and closes the panel. Returning false lets the event continue
        // to onOptionsItemSelected.
        balanceItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                getUserBalance();
                if(mBalanceMenu != null){
                    mUserBalanceProgress.setVisibility(View.VISIBLE);
                    mUserBalance.setVisibility(View.GONE);
                    mBalanceMenu.open();}
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button goes back as the activity's back button would.
            case android.R.id.home:
                ((AppCompatActivity) getActivity()).onBackPressed();
                break;
            case R.id.cameras_menu_change_view: {

                // The icon is chosen from the value before the toggle, which keeps the rule used
                // in onCreateOptionsMenu.
                item.setIcon(!isGridLayout ? ContextCompat.getDrawable(getContext(), R.drawable.ic_view_list_white_24dp) :
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_dashboard_white_24dp));
                isGridLayout = !isGridLayout;
                changeRvAdapter();
            }
            break;
        }

        // Returns true for every item, including ones not handled in the switch.
        return true;
    }

    /**
     * Fetches the raw JSON for the selected camera's devcode and parses it by hand, because the
     * success object mixes a current_tariff_id key with tariff entries keyed by id. For example
     * {"success":{"current_tariff_id":"3","5":{...}}} gives a current id of "3" and one tariff
     * under key "5".
     */
    private void getUserTariff() {

        BasicAPI mBasicService = new IPEYEBasicService().createService(BasicAPI.class, true, true);

        Call<String> getCurrentTariff = mBasicService.getCurrentUserTariff(id, selectedStream.getDevcode());
        getCurrentTariff.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                String json = response.body();

                // An empty body, or a non-empty danger field, ends the flow with no dialog and no
                // message.
                if (!TextUtils.isEmpty(json)) {

                    String danger, current_tarrif_id = null;
                    // LinkedHashTreeMap iterates in insertion order, so the dialog lists tariffs
                    // in the order the response gives them.
                    Map<String, TariffDetail> tarrifs = new LinkedHashTreeMap<>();

                    Gson gson = new Gson();

                    Map<String, Object> fields = gson.fromJson(json, Map.class);

                    danger = (String) fields.get("danger");

                    if (TextUtils.isEmpty(danger)) {
                        Map<String, Object> success = (Map<String, Object>) fields.get("success");

                        for (Map.Entry<String, Object> entry : success.entrySet()) {

                            if (entry.getKey().equals("current_tariff_id")) {
                                current_tarrif_id = (String) entry.getValue();
                            } else {
                                String traffId = entry.getKey();
                                // Gson parsed the values into generic maps, so each one is
                                // serialized back to JSON and parsed again as a TariffDetail.
                                String traffDescJson = gson.toJson(entry.getValue());
                                tarrifs.put(traffId, gson.fromJson(traffDescJson, TariffDetail.class));
                            }
                        }

                        TariffInfo tariffInfo = new TariffInfo(danger, new Success(current_tarrif_id, tarrifs));

                        edit_cameras(tariffInfo);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(getContext(), getString(R.string.error_text), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Builds the edit dialog for selectedStream. The name field is filled with its current name,
     * and the tariff list shows only entries whose getActiveu is not "0", with the current tariff
     * preselected.
     */
    private void edit_cameras(TariffInfo tariff) {

        MaterialDialog builder = new MaterialDialog.Builder(getContext())
                .customView(R.layout.view_camera_edit_settings, false)
                .build();

        deviceName = selectedStream.getName();
        tariffs = new ArrayList<>(tariff.getSuccess().getTariff().values());

        for (Iterator<TariffDetail> iterator = tariffs.iterator(); iterator.hasNext();) {
            TariffDetail detail = iterator.next();
            if (detail.getActiveu().equals("0")) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }

        // The server's current tariff id must be a numeric string, because Integer.parseInt throws
        // on anything else.
        selectedTariffId = Integer.parseInt(tariff.getSuccess().getCurrent_tariff_id());
        View custom = builder.getView();

        final EditText renameFiled = (EditText) custom.findViewById(R.id.edit_settings_stream_edit_field);
        renameFiled.setText(deviceName);

        RecyclerView rv = (RecyclerView) custom.findViewById(R.id.edit_settings_rv);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        tariffAdapter = new TariffAdapter(tariffs, selectedTariffId, new OnClickListener() {
            @Override
            public void onClick(int position) {
                // Tapping a row stores that tariff's id and redraws so the adapter marks the new
                // choice.
                selectedTariffId = Integer.parseInt(tariffs.get(position).getTariff_id());
                tariffAdapter.setCurrentTariffId(selectedTariffId);
                tariffAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClick(int position) {

            }
        });
        rv.setAdapter(tariffAdapter);

        Button settingsCancel = (Button) custom.findViewById(R.id.edit_settings_cancel);
        settingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (builder != null && builder.isShowing()) {
                    builder.dismiss();
                }
            }
        });

        Button settingEdit = (Button) custom.findViewById(R.id.edit_settings_edit);
        settingEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty name field keeps the camera's existing name instead of sending a blank
                // one.
                if (!TextUtils.isEmpty(renameFiled.getText().toString())) {
                    deviceName = renameFiled.getText().toString();
                }else {
                    deviceName = selectedStream.getName();
                }

                BasicAPI mBasicService = new IPEYEBasicService().createService(BasicAPI.class, true, true);
                // Sends the chosen name, the selected tariff id as a string, and the camera's
                // devcode and url.
                Call<String> editCameraName = mBasicService.editDeviceName(id, selectedStream.getDevcode(),
                        deviceName, String.valueOf(selectedTariffId), selectedStream.getUrl());
                editCameraName.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        // Only HTTP 200 counts as success and triggers a list reload, which shows
                        // its own progress dialog. Other codes and failures show a toast, and the
                        // edit dialog is dismissed in every case.
                        if(response.code() == 200){
                            loadCamerasList();
                            builder.dismiss();
                        }else {
                            Toast.makeText(getContext(), getString(R.string.tariff_edit_error), Toast.LENGTH_LONG).show();
                            builder.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(getContext(), getString(R.string.tariff_edit_error), Toast.LENGTH_LONG).show();
                        builder.dismiss();
                    }
                });
            }
        });

        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so returning from the camera view or an edit shows
        // fresh data.
        loadCamerasList();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Ends any open action mode when the fragment pauses so a selection does not carry over;
        // finish also triggers onDestroyActionMode, which rebuilds the selection list.
        if(mActionMode != null && multiselect_list != null){
            isMultiSelect = false;
            multiselect_list.clear();
            mActionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
