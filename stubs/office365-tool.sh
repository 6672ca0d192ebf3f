#!/bin/sh
# Stand-in for the Office 365 mailbox tool that Office365Service runs from the bin folder
# (installed there by Office365ToolStandIn). It answers from a mailbox list that stands in for
# the tenant: the file Office365/tenant.txt in the bin folder, whose first line holds the admin
# user and password, separated by a space, and each further line a mailbox: its id, its address
# and its display name, separated by spaces. The tool is called with -JobType:GetAllMailbox or
# -JobType:ValidateUser and -AdminUserName:<user> -AdminPassword:<password>, and prints its
# answer as XML: a Status, a Message when it fails, and the tenant's mailboxes when asked.

# The tool's own name starts with a backslash after the bin folder.
tenant="${0%%\\*}/Office365/tenant.txt"
for arg in "$@"; do
	case "$arg" in
	-JobType:*) job="${arg#-JobType:}" ;;
	-AdminUserName:*) user="${arg#-AdminUserName:}" ;;
	-AdminPassword:*) password="${arg#-AdminPassword:}" ;;
	esac
done

xml() {
	printf '%s' "$1" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'
}

fail() {
	echo "<Result><Status>1</Status><Message>$(xml "$1")</Message></Result>"
	exit 0
}

[ -r "$tenant" ] || fail "The tenant cannot be reached."
read -r admin secret < "$tenant"
[ "$user" = "$admin" ] && [ "$password" = "$secret" ] || fail "The user name or password of $user is wrong."

case "$job" in
ValidateUser)
	echo "<Result><Status>0</Status></Result>"
	;;
GetAllMailbox)
	echo "<Result><Status>0</Status><Mailboxes>"
	tail -n +2 "$tenant" | while read -r id address name; do
		[ -n "$address" ] || continue
		echo "<Mailbox><Id>$(xml "$id")</Id><MailAddress>$(xml "$address")</MailAddress><DisplayName>$(xml "$name")</DisplayName></Mailbox>"
	done
	echo "</Mailboxes></Result>"
	;;
*)
	fail "Unknown job type $job."
	;;
esac
