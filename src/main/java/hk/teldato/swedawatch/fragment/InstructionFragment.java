/*
 * Shows a scrolling list of instruction rows, each an icon beside a text, picked by one of four
 * InstructionInfoType values. newInstance stores the type in the fragment arguments, onCreate
 * reads it back, and the adapter built in onCreateView loads the matching icon and string array
 * resources from it, so onCreate must run before the view is made. If the host activity implements
 * InstructionFragmentListener it is told when the fragment is destroyed, and onResume sets the
 * action bar title.
 */
package hk.teldato.swedawatch.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.teldato.swedawatch.R;

public class InstructionFragment extends SWFragment {
	private static final String KEY_INSTRUCTION_INFO_TYPE = "KEY_INSTRUCTION_INFO_TYPE";

	public interface InstructionInfo {
		int getIconArrayRes();
		int getDescriptionStringArrayRes();
	}
	/**
	 * Each constant names an icon array and a string array that must have equal lengths, or the
	 * adapter throws.
	 */
	public enum InstructionInfoType implements InstructionInfo {
		Type1{
			@Override
			public int getIconArrayRes() {
				return R.array.instruction_icon_1;
			}

			@Override
			public int getDescriptionStringArrayRes() {
				return R.array.instruction_string_1;
			}
		}, Type2{
			@Override
			public int getIconArrayRes() {
				return R.array.instruction_icon_2;
			}

			@Override
			public int getDescriptionStringArrayRes() {
				return R.array.instruction_string_2;
			}
		}, Type3{
			@Override
			public int getIconArrayRes() {
				return R.array.instruction_icon_3;
			}

			@Override
			public int getDescriptionStringArrayRes() {
				return R.array.instruction_string_3;
			}
		}, Type4{
			@Override
			public int getIconArrayRes() {
				return R.array.instruction_icon_4;
			}

			@Override
			public int getDescriptionStringArrayRes() {
				return R.array.instruction_string_4;
			}
		}

	}


	InstructionFragmentListener instructionFragmentListener;
	InstructionInfo info;
	public interface InstructionFragmentListener {

		public void onInstructionFragmentDestroy();
	}

	public static InstructionFragment newInstance(InstructionInfoType infoType) {
		InstructionFragment fragment = new InstructionFragment();

		Bundle bundle = new Bundle(1);
		// The enum is Serializable, so the type survives fragment recreation inside the arguments
		// bundle.
		bundle.putSerializable(KEY_INSTRUCTION_INFO_TYPE, infoType);

		fragment.setArguments(bundle);

		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// A fragment made without newInstance has no arguments, and this line then fails.
		info = (InstructionInfo) getArguments().get(KEY_INSTRUCTION_INFO_TYPE);


	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// If the activity does not implement the listener, the ClassCastException is caught and
		// printed and the listener stays null, so onDestroy skips the callback.
		try {
			instructionFragmentListener = (InstructionFragmentListener) activity;
		} catch (Exception ex) {ex.printStackTrace();}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instructionFragmentListener != null) instructionFragmentListener.onInstructionFragmentDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is built in code with no layout file; the adapter reads info, which onCreate
		// has already set.
		ListView listView = new ListView(getActivity());
		listView.setBackgroundResource(R.drawable.note_paper);
		listView.setAdapter(new InstructionListAdapter());
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host activity must have an action bar, since getActionBar's result is used without a
		// check.
		getActivity().getActionBar().setTitle(getString(R.string.instruction));
	}

	private class InstructionListAdapter extends BaseAdapter {

		/**
		 * Field initializers run before the constructor body, so both arrays are already loaded
		 * when their lengths are compared.
		 */
		TypedArray imgs = getResources().obtainTypedArray(info.getIconArrayRes());
		String[] strs = getResources().getStringArray(info.getDescriptionStringArrayRes());


		private InstructionListAdapter() {
			// For example, 5 icons with 4 descriptions throws at once instead of failing later on
			// a missing position.
			if (imgs.length() != strs.length) {
				throw new RuntimeException("Please check the arrays.xml if the number of icon("+imgs.length()+") and description("+strs.length+") is the same for this page");
			}
		}

		@Override
		public int getCount() {
			return imgs.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from the position alone, so no item object or id is provided.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its icon and text are replaced.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.cell_instruction_list, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.Image_Icon);
			TextView content = (TextView) convertView.findViewById(R.id.Text_Content);

			icon.setImageResource(getIconRes(position));
			content.setText(getDescription(position));

			return convertView;
		}

		private int getIconRes(int position) {
			// Returns 0 when the entry at this position is not a resource reference.
			return imgs.getResourceId(position, 0);
		}

		private String getDescription(int position) {
			return strs[position];
		}
	}
}
